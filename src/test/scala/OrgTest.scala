/*
 * Converts org text through a temporary file and compares the textile lines: headings, bullet and
 * numbered lists by depth, tables without their rule line, source blocks as <pre><code>, and $
 * command lines as <pre>.
 */
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test

class OrgTest {
  def conv(lines: String*) = {
    val fn = Files.createTempFile("test", ".org")
    Files.write(fn, lines.mkString("\n").getBytes("UTF-8"))
    org.org2textile(fn.toString).toList
  }

  @Test def org2textile() {
    assertEquals(Seq("h1. Title\n", "* one", "## sub", "* two", "\n| a | b |", "| 1 | 2 |",
      "<pre><code>", "x  y", "</code></pre>", "<pre>\n$ ls -l", "$ pwd", "</pre>\nafter"),
      conv("* Title", "- one", "  1. sub", "- two", "| a | b |", "|---+---|", "| 1 | 2 |",
        "#+BEGIN_SRC", "x  y", "#+END_SRC", "$ ls -l", "$ pwd", "after"))
  }

  // open commands close at the end of a file, so the next file starts in TEXT mode
  @Test def endsAndNesting() {
    // An unterminated command block still gets its closing </pre>.
    assertEquals(Seq("<pre>\n$ ls", "</pre>"), conv("$ ls"))
    assertEquals(Seq("*bold* text", "* a", "* b", "** c", "*** d", "* e", "\n<pre><code>", "x", "</code></pre>"),
      conv("*bold* text", "  - a", "- b", "  - c", "    - d", "- e", "#+BEGIN_SRC scala", "x", "#+END_SRC"))
  }
}
