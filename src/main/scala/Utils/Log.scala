package Utils

import java.io.{FileOutputStream, PrintStream}

/**
 * Writes "LEVEL: message" lines to the file name, or to STDERR when name is "".
 */
class Log(val name: String = "") {
  val out = if (name == "") System.err else new PrintStream(new FileOutputStream(name), true, "UTF-8")

  // Without args the message is printed as is, so it may hold a '%'.
  def apply(level: String, fmt: String, args: Any*) {
    out.println(level + ": " + (if (args.isEmpty) fmt else sprintf(fmt, args: _*)))
  }
}

/**
 * An error that ends the program: InternalPipeRunner logs its message and exits 1.
 */
class Fatal(msg: String) extends Exception(msg)
