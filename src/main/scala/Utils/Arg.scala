package Utils

/**
 * Reads an option's value from its command-line text.
 */
class ArgRW[T](read: String => T) extends (String => T) {
  def apply(s: String) = read(s)
}

// The readers are implicit Strings => T in this scope, so they call augmentString themselves.
object ArgRW {
  implicit val readString: ArgRW[String] = new ArgRW(s => s)
  implicit val readInt: ArgRW[Int] = new ArgRW(augmentString(_).toInt)
  implicit val readFloat: ArgRW[Float] = new ArgRW(augmentString(_).toFloat)
  implicit val readBoolean: ArgRW[Boolean] = new ArgRW(augmentString(_).toBoolean)
}

/**
 * A command-line option: its current value, a setter told of each new value, and a description.
 */
class Arg[T](var value: T, setter: T => Unit, val desc: String, read: String => T) {
  def this(value: T, setter: T => Unit, desc: String)(implicit rw: ArgRW[T]) = this(value, setter, desc, rw)

  def set(s: String) {
    value = read(s)
    setter(value)
  }
}

object Arg {
  def apply[T](value: T, desc: String)(implicit rw: ArgRW[T]) = new Arg[T](value, (_: T) => (), desc, rw)
}
