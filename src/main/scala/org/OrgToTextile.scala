package org

/**
 * Prints the textile of the org-mode file args(0).
 */
object OrgToTextile {
  def main(args: Array[String]) {
    org2textile(args(0)).foreach(println)
  }
}
