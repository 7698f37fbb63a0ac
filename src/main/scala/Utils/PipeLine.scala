/*
 * Chains two pipes: proc runs over the whole batch, then its output metas and collections, split
 * apart by position, feed rest.
 */
package Utils

case class PipeLine[I,Mi,X,Mx,O,Mo](proc:Pipe[I,Mi,X,Mx],rest:Pipe[X,Mx,O,Mo]) extends Pipe[I,Mi,O,Mo] {

	def apply(metas:Vector[Mi],ins: Vector[Iterable[I]]): Vector[(Mo, Iterable[O])] = {
		val intermediate=proc(metas,ins)
		rest(intermediate.map(_._1),intermediate.map(_._2))
	}

	override def toString = proc.toString + " -> " + rest.toString
	def toListString = proc.toListString ++ rest.toListString
}
