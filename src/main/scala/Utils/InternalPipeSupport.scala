/*
 * Lets plain functions stand as pipeline processors: liftC wraps one as a Lifted carrying this
 * trait's log, liftP as a one-branch ParallelProcessMio without a queue, and the implicits turn
 * either into a pipe.
 */
package Utils

/**
 * A function as a processor; its meta is Unit.
 */
class Lifted[I,O](f: I => O, val log: Log) extends ComposableMio[I,Unit,O,Unit] {
  def doM(meta: Unit) = ()
  def doitM(input: I, meta: Unit) = f(input)
}

trait InternalPipeSupport {
  def log: Log

  implicit def liftC[I,O](f: I => O): ComposableMio[I,Unit,O,Unit] = new Lifted(f, log)
  def liftP[I,O](f: I => O) = new ParallelProcessMio(Seq(liftC(f)))
  implicit def F1toPipeLine[I,O](f: I => O): Pipe[I,Unit,O,Unit] = ComposablePipe(liftC(f))
  implicit def P2Pipe[I,Mi,O,Mo](p: ParallelProcessMio[I,Mi,O,Mo]): Pipe[I,Mi,O,Mo] = EndPipe(p)
}
