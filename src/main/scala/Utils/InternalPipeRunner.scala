/*
 * Runs ep on the arguments, then sends a completion notice; a Fatal is logged at FATAL and the
 * process exits with status 1.
 */
package Utils

trait InternalPipeRunner[T] extends JobQEntryPoint[T] with InternalPipeSupport with EmailSupport {
  def main(args: Array[String]) {
    try {
      ep(args)
      sendResults(program, program, program + " completed: " + args.mkString(" "), log.name)
    } catch {
      case e: Fatal =>
        log("FATAL", e.getMessage)
        sys.exit(1)
    }
  }
}
