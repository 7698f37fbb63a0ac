/*
 * Registers job-control options, then ep parses arguments, takes the run lock and calls run; its
 * finally block always closes the queue factory and the run lock.
 */
package Utils

trait JobQEntryPoint[T] extends RunLockGenerator with JobQContainer {

  var log: Log = new Log()

  config = config + (("Job Control Options" ->
                      Params(("log", new Arg(log.name, (fn: String) => { log = new Log(fn) }, "Optional log file name (\"\" == STDERR)")),
                             ("tmpdir", tmpdir),
                             ("mode", mode),
                             ("jobs", jobs),
                             ("attr", attr),
                             ("checkpoint", checkpoint),
                             ("instance", instance))))

  def run(args: Array[String]): T

  def ep(args: Array[String]): T = {
    try {
      // Passing log as a function lets parsing pick up a log set by the log option.
      val parsedArgs = parseArgs(args, log _)

      setupRunLock

      run(parsedArgs)
    } finally {
      JobQMaker.closeQFactory
      closeRunLock
    }
  }
}
