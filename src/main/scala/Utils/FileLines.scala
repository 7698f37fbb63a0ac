package Utils

import scala.io.{Codec, Source}

/**
 * The lines of a UTF-8 file, each mapped by f when traversed; every traversal maps them again.
 */
class FileLines(fn: String, f: String => String = identity) extends Iterable[String] {
  def iterator = {
    val src = Source.fromFile(fn)(Codec.UTF8)
    try src.getLines.toList finally src.close()
  }.iterator.map(f)
}

object FileLines {
  def apply(fn: String) = new FileLines(fn)
}
