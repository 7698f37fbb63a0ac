/*
 * Collects named tests in registration order and runs them later: test only stores the body,
 * runTests runs each in turn, and main exits with status 1 when any fail.
 */
package Utils

import scala.collection.mutable.ArrayBuffer

trait UnitTester {
  private val tests = new ArrayBuffer[(String, () => Unit)]

  def test(name: String)(body: => Unit) {
    tests += ((name, () => body))
  }

  implicit class ShouldBe(x: Any) {
    def shouldBe(y: Any) {
      if (x != y) throw new AssertionError(x + " is not " + y)
    }
  }

  // Runs every test, reports each and the totals, and returns the number that failed.
  def runTests(): Int = {
    var failed = 0
    for ((name, body) <- tests) {
      try {
        body()
        println("PASS: " + name)
      } catch {
        // Any Throwable, assertion or not, counts as a failure, and the remaining tests still run.
        case e: Throwable =>
          failed += 1
          println("FAIL: " + name + ": " + e)
      }
    }
    println("%d tests, %d passed, %d failed".format(tests.length, tests.length - failed, failed))
    failed
  }

  def main(args: Array[String]) {
    if (runTests() > 0) sys.exit(1)
  }
}
