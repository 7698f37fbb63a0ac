/*
 * Runs the internal pipe suite and checks option parsing, run locks, a queued parallel processor
 * and runProcess exit codes.
 */
import Utils._
import org.junit.Assert._
import org.junit.Test

class UtilsTest {
  @Test def internalPipeTestPasses() {
    assertEquals(0, InternalPipeTest.runTests())
  }

  @Test def parseArgsRules() {
    val handler = new ArgHandler {
      var n = 0
      config = config + ("S" -> Params("n" -> new Arg[Int](n, n = _, "a number")))
    }
    val rest = handler.parseArgs(Array("a", "--n", "7", "b"), () => new Log())
    assertEquals(Seq("a", "b"), rest.toSeq)
    assertEquals(7, handler.n)
    assertEquals("7", handler.config("S", "n"))
    for (args <- Seq(Array("--m", "1"), Array("--n", "x"), Array("--n")))
      // An unknown option, an Int value that fails to parse and a value missing at the end must
      // each raise Fatal.
      try { handler.parseArgs(args, () => new Log()); fail(args.mkString(" ")) } catch { case _: Fatal => }
  }

  @Test def runLockRefusesSecondHolder() {
    def lock(inst: String) = new RunLockGenerator {
      val program = "utils-test"
      instance.set(inst)
    }
    // The first two share a lock file name; within one JVM the second tryLock throws
    // OverlappingFileLockException, which setupRunLock turns into Fatal.
    val (first, second, other) = (lock(""), lock(""), lock("other"))
    first.setupRunLock()
    try {
      try { second.setupRunLock(); fail() } catch { case _: Fatal => }
      other.setupRunLock()
      other.closeRunLock()
    } finally first.closeRunLock()
    // Once the first lock is closed, the same file can be locked again.
    second.setupRunLock()
    second.closeRunLock()
  }

  @Test def queuedParallelBranches() {
    assertEquals(Vector(List("TEST"), List("test")), EndPipe(new TCs.puclc)(Vector(List("Test"))))
  }

  @Test def runProcessReturnsExitCode() {
    assertEquals(0, new TCs.uc().runProcess("true"))
    assertNotEquals(0, new TCs.uc().runProcess("false"))
  }
}
