import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test

class OrgTest {
  @Test def org2textile() {
    val fn = Files.createTempFile("test", ".org")
    Files.write(fn, Seq("* Title", "- one", "  1. sub", "- two", "| a | b |", "|---+---|", "| 1 | 2 |",
      "#+BEGIN_SRC", "x  y", "#+END_SRC", "$ ls -l", "$ pwd", "after").mkString("\n").getBytes("UTF-8"))
    assertEquals(Seq("h1. Title\n", "* one", "## sub", "* two", "\n| a | b |", "| 1 | 2 |",
      "<pre><code>", "x  y", "</code></pre>", "<pre>\n$ ls -l", "$ pwd", "</pre>\nafter"), org.org2textile(fn.toString).toList)
  }
}
