/*
 * Holds a program's options by section and sets them from the command line. Config is immutable,
 * so each mixer adds its section with config = config + (name -> params). parseArgs walks the
 * arguments left to right, so a later option overrides an earlier one.
 */
package Utils

import scala.collection.immutable.ListMap
import scala.collection.mutable.ArrayBuffer

/**
 * The options of a program, by section.
 */
class Config(val sections: ListMap[String, Params]) {
  def +(section: (String, Params)) = new Config(sections + section)
  /**
   * Throws if the section or option is absent; the value comes back through toString, so an Int 7
   * gives "7".
   */
  def apply(section: String, name: String): String = sections(section)(name).value.toString
}

trait ArgHandler {
  var config = new Config(ListMap())

  /**
   * Sets each "--name value" option and returns the other arguments; "--help" prints every section
   * and exits.
   */
  def parseArgs(args: Array[String], log: () => Log): Array[String] = {
    val rest = new ArrayBuffer[String]
    var i = 0
    while (i < args.length) {
      if (args(i) == "--help") {
        for ((section, params) <- config.sections) {
          println(section + ":")
          for ((name, arg) <- params) println("  --%s (default: %s)\n      %s".format(name, arg.value, arg.desc))
        }
        sys.exit(0)
      } else if (args(i).startsWith("--")) {
        val name = args(i).substring(2)
        // When two sections hold the same name, the first section in insertion order gets the
        // value.
        val arg = config.sections.values.find(_.contains(name)).getOrElse(throw new Fatal("unknown option: " + args(i)))(name)
        // A value missing past the end, or one that cannot be read, becomes Fatal; a Fatal thrown
        // by a setter passes through unchanged.
        try arg.set(args(i + 1)) catch {
          case e: Fatal => throw e
          case e: Exception => throw new Fatal("bad or missing value for " + args(i) + ": " + e.getMessage)
        }
        log()("INFO", "%s = %s", args(i), arg.value)
        i += 2
      } else {
        rest += args(i)
        i += 1
      }
    }
    rest.toArray
  }
}
