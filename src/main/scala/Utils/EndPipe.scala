/*
 * Wraps a ParallelProcessMio as a Pipe stage that starts one job per metadata/input pair, runs the
 * shared queue, then gathers the outputs index by index.
 */
package Utils

case class EndPipe[I,Mi,O,Mo](proc: ParallelProcessMio[I,Mi,O,Mo]) extends Pipe[I,Mi,O,Mo] {
    def apply(metas: Vector[Mi], ins: Vector[Iterable[I]]): Vector[(Mo, Iterable[O])] = {
        metas.zip(ins).zipWithIndex.filter(x => x != null && x._1 != null).foreach(
            x => proc.startM(proc.q, x._1._2, x._2, x._1._1)
        )
        // The run step is skipped when the queue is null.
        if (proc.q != null)
            proc.run()
        var ret = Vector[(Mo, Iterable[O])]()
        // Gathering follows the input order, and null results are dropped.
        for (idx <- 0 until ins.length) {
            val res = proc.collectM(proc.q, metas.zip(ins), idx)
            if (res != null)
                ret = ret ++ res
        }
        ret
    }
    override def toString: String = {
        proc.toString
    }
    def toListString: List[String] = {
        List(this.toString)
    }
}
