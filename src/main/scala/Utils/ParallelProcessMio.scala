package Utils

import java.util.concurrent.{Callable, ExecutorService}
import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Runs every branch on each input. Without a queue (q == null) startM does the work at once;
 * otherwise run() hands the started work to the queue and waits for it.
 */
class ParallelProcessMio[I,Mi,O,Mo](val branches: Seq[ComposableMio[I,Mi,O,Mo]], val q: ExecutorService = null)
    extends Processor {
  def log = branches.head.log
  override def toString = branches.mkString(" + ")

  private val started = mutable.Map[Int, Seq[() => (Mo, Iterable[O])]]()
  private val results = mutable.Map[Int, Seq[(Mo, Iterable[O])]]()

  def startM(q: ExecutorService, in: Iterable[I], idx: Int, meta: Mi) {
    val work = branches.map(b => () => (b.doM(meta), in.map(b.doitM(_, meta)).toList: Iterable[O]))
    if (q == null) results(idx) = work.map(_()) else started(idx) = work
  }

  def run() {
    for ((idx, work) <- started)
      results(idx) = q.invokeAll(work.map(w => new Callable[(Mo, Iterable[O])] { def call = w() }).asJava).asScala.map(_.get)
    started.clear()
  }

  // The results of input idx, one per branch in branch order.
  def collectM(q: ExecutorService, pairs: Vector[(Mi, Iterable[I])], idx: Int): Vector[(Mo, Iterable[O])] =
    results.remove(idx).map(_.toVector).orNull

  def +(that: ParallelProcessMio[I,Mi,O,Mo]) = new ParallelProcessMio(branches ++ that.branches, q)
}
