/*
 * Declares the job-queue options as fields. Setting mode to anything but local throws Fatal.
 * Setting jobs also writes JobQMaker.jobs, which sizes the shared pool only if it is set before
 * newQ first builds it.
 */
package Utils

trait JobQContainer extends ArgHandler {
  val tmpdir = Arg(System.getProperty("java.io.tmpdir"), "Directory for temporary files and run locks")
  val mode = new Arg[String]("local", m => if (m != "local") throw new Fatal("unknown job queue mode: " + m),
    "Job queue mode (only local: a pool of threads)")
  val jobs = new Arg[Int](JobQMaker.jobs, JobQMaker.jobs = _, "Number of threads of the local job queue")
  val attr = Arg("", "Job attributes (not used by the local queue)")
  val checkpoint = Arg("", "Checkpoint directory (not used by the local queue)")
  val instance = Arg("", "Instance name: runs of one program with other instances hold other run locks")
}
