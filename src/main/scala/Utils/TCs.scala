/*
 * Small string processors for the internal pipe tests, all logging to STDERR.
 */
package Utils

/**
 * Test processors of InternalPipeTest.
 */
object TCs {
  val tlog = new Log()

  class l33t extends Lifted[String,String](_.replaceAll("e", "3"), tlog)
  class uc extends Lifted[String,String](_.toUpperCase, tlog)
  class t7 extends Lifted[String,String](_.replaceAll("[tT]", "7"), tlog)
  /**
   * The pattern is a regular expression; with the defaults, "SOS" becomes "5O5".
   */
  case class replacer(from: String = "S", to: String = "5") extends Lifted[String,String](_.replaceAll(from, to), tlog)
  class uclc(upper: Boolean) extends Lifted[String,String](s => if (upper) s.toUpperCase else s.toLowerCase, tlog)
  // The input followed by n more copies.
  class repeat(n: Int) extends Lifted[String,String](_ * (n + 1), tlog)
  /**
   * Builds on JobQMaker.newQ, so the first instance creates the shared pool with the current jobs
   * count; results list the upper-case branch first.
   */
  class puclc extends ParallelProcessMio[String,Unit,String,Unit](Seq(new uclc(true), new uclc(false)), JobQMaker.newQ)
}
