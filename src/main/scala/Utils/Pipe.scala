/*
 * Batch stage that turns a vector of meta values and input collections into a vector of output
 * meta and output collection pairs; only apply(metas, ins) is abstract and every other form wraps
 * it. The right-associative operators either build a PipeLine (->: with a Pipe) or run data
 * through the stage, and single-run forms wrap one input in a one-element Vector and take its
 * head.
 */
package Utils

trait Pipe[I,Mi,O,Mo] {
	def ->: [X,Mx](left: Pipe[X,Mx,I,Mi]): PipeLine[X,Mx,I,Mi,O,Mo] = new PipeLine(left,this)

	def ->: (left : Vector[Iterable[I]]):Vector[Iterable[O]] = this.apply(left)
	def ->: (left : (Vector[Mi],Vector[Iterable[I]])):Vector[(Mo,Iterable[O])] = this.apply(left._1,left._2)
	def =>: (left : Iterable[I]):Iterable[O] = apply1(left)
	/**
	 * Used by every form that takes no meta; holds its type's default value until assigned.
	 */
	var defaultMi:Mi = _
	def =>: (left : (Mi,Iterable[I])):(Mo,Iterable[O]) = apply1(left._1,left._2)
	def =+>: (left : Iterable[I]):(Mo,Iterable[O]) = apply1(defaultMi,left)

	def apply1(meta:Mi,in:Iterable[I]):(Mo,Iterable[O]) = this.apply(Vector(meta),Vector(in)).head
	def on1(meta:Mi,in:Iterable[I]):(Mo,Iterable[O]) = this.apply1(meta,in)
	def apply (metas:Vector[Mi],ins: Vector[Iterable[I]]): Vector[(Mo,Iterable[O])]
	def on(metas:Vector[Mi],ins: Vector[Iterable[I]]): Vector[(Mo,Iterable[O])] = this.apply(metas,ins)
	def on1 (in: Iterable[I]): Iterable[O] = apply(Vector(in)).head
	def apply1 (in: Iterable[I]): Iterable[O] = apply(Vector(in)).head
	// Runs every input with the default meta and keeps only the outputs
	def apply (ins: Vector[Iterable[I]]):Vector[Iterable[O]] = apply(ins.map(x=>defaultMi),ins).map(_._2)
	def on(ins: Vector[Iterable[I]]):Vector[Iterable[O]] = this.apply(ins)
	def toString(): String
	def toListString : List[String]
}
