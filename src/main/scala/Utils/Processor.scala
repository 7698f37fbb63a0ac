/*
 * Defaults: tmpdir is the JVM's temporary directory and name is toString.
 */
package Utils

trait Processor {
  def log: Log
  def tmpdir: String = System.getProperty("java.io.tmpdir")
  def name: String = toString
}
