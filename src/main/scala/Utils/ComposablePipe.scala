/*
 * Adapts a ComposableMio into a Pipe that maps each batch's metadata and lazily transforms its
 * items, dropping null results.
 */
package Utils

case class ComposablePipe[I,Mi,O,Mo](f: ComposableMio[I,Mi,O,Mo]) extends Pipe[I,Mi,O,Mo] {
    def apply(metas: Vector[Mi], ins: Vector[Iterable[I]]): Vector[(Mo, Iterable[O])] = {
        // zip stops at the shorter vector, and each view recomputes doitM whenever it is
        // traversed.
        metas.zip(ins).map(input => (
          f.doM(input._1),
          input._2.view.map(x => f.doitM(x, input._1)).filter( _ != null)
        ))
    }

    override def toString: String = {
        f.name
    }
    def toListString: List[String] = {
        List(f.toString)
    }
}
