/*
 * Shared helpers: Params, an insertion-ordered map of options, so --help lists them as declared;
 * printf-style formatting, also written as fmt % (args); file existence checks; and loan helpers
 * that close their stream after body, even when body throws.
 */
import java.io._
import scala.collection.mutable

package object Utils {
  type Params = mutable.LinkedHashMap[String, Arg[_]]

  object Params {
    def apply(params: (String, Arg[_])*): Params = mutable.LinkedHashMap(params: _*)
  }

  def sprintf(fmt: String, args: Any*) = fmt.format(args: _*)

  def s2f(fn: String) = new File(fn)

  implicit class FileExiste(f: File) {
    def existe = f.exists
  }

  implicit class StringUtils(s: String) {
    def existe = s2f(s).exists
    /**
     * For example, "%d items" % 3 gives "3 items".
     */
    def %(args: Any*) = sprintf(s, args: _*)
  }

  private def using[C <: Closeable, T](c: C)(body: C => T): T = try body(c) finally c.close()

  def withObjectInput[T](fn: String)(body: ObjectInputStream => T) =
    using(new ObjectInputStream(new BufferedInputStream(new FileInputStream(fn))))(body)
  def withObjectOutput[T](fn: String)(body: ObjectOutputStream => T) =
    using(new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fn))))(body)
  def withPrint[T](fn: String)(body: PrintStream => T) = using(new PrintStream(fn, "UTF-8"))(body)
}
