import Utils.FileLines

package object org {
  // RegEx to match orgmode-Elements
  val Headline = "^(\\*+)\\s+(.*)$".r
  val Orderedlist = "^(\\s*)(\\d+)\\.\\s*(.*)$".r
  val Unorderedlist = """^(\s*)([+-]+)\s*(.*)$""".r
  val Commandline = "^(\\$\\s+.*)$".r
  val Table = """^\s*(\|.*\|)\s*$""".r
  val Tableline = """^\s*(\|[+-]+\|)\s*$""".r
  val BlockStart = """^\s*#\+BEGIN_(EXAMPLE|SRC|VERSE|CENTER|QUOTE)(?:\s.*)?$""".r
  val BlockEnd = """^\s*#\+END_(EXAMPLE|SRC|VERSE|CENTER|QUOTE)\s*$""".r

  // Modes this thing can operate - MODE TEXT, MODE BLOCK Verbatim-Type, MODE COMMANDS
  final val TEXT = 0
  final val BLOCK = 1
  final val COMMANDS = 2

  /**
    * convert org-block-type to textile-tag
    */
  def k2tag(kind:String, end:Boolean = false):String = kind match {
    case "SRC" => end match {case false => "<pre><code>"; case true => "</code></pre>"}
    case "CENTER" => end match {case false => "p=."; case true => "" }
    case _ => end match {case false => "<pre>"   ; case true => "</pre>"   }
  }

  // state of list - on which depth are we operating ?
  var curIn:Int = -1
  /**
   * -1 in both marks that no list is open.
   */
  var depth:Int = -1
  // indents of the open list levels, innermost first
  var levels:List[Int] = Nil

  /** common handler for ordered and unordered lists
    * the depth of nesting follows changes in the number of leading spaces
    * to distinguish between different types of lists a "#" (numbered) or "*" (unnumbered)
    * is placed in front of the textile list-item markup
    */
  def listHandler(indent:Int, pre:String, text:String):String = {
    if (curIn == -1) levels = Nil
    // A deeper indent opens a level, a shallower one closes every level indented deeper than it:
    // indents 0, 2, 6, 2, 0 give depths 1, 2, 3, 2, 1.
    levels = indent :: levels.dropWhile(_ >= indent)
    depth = levels.length
    curIn = indent // keep the current indent for later comparison
    // For example, a numbered item at depth 2 becomes "## text".
    val prefix = if (pre.matches("\\d+")) "#" else "*"
    prefix * depth + " " + text
  }

  //reset list-handling if needed
  def listReset = {val ret = if (depth > -1) "\n" else ""; curIn = -1; depth = -1; ret}

  // current operating mode
  var mode = TEXT
  /**
    * translate orgline to textileline depending on mode
    */
  def o2t(l:String):String = mode match {
    case TEXT => l match {
      case Headline(stars, text) => listReset + "h"+stars.length+". "+text+"\n"
      case Orderedlist(indent, num, text) => listHandler(indent.length, num, text)
      case Unorderedlist(indent, sign, text) => listHandler(indent.length, sign, text)
      case Commandline(cmd) => mode = COMMANDS; listReset + "<pre>\n" + cmd   // start collecting commands
      // Must stay before the Table case, since separator rows such as |--+--| also match Table.
      // They yield null, which org2textile filters out, unless a list was open, in which case its
      // closing newline is emitted instead.
      case Tableline(row) => {val a = listReset; if (a=="") null else a } // ignore line markup in org -- returning null is as yucky as it is handy here
      case Table(row) => listReset + row
      case BlockStart(kind) => mode = BLOCK; listReset + k2tag(kind)
      case _ => listReset + l
    }
    case BLOCK => l match {
      // Any END kind closes the block, and the closing tag follows the END line's kind.
      case BlockEnd(kind) => mode = TEXT; k2tag(kind, true)
      case _ => l
    }
    case COMMANDS => l match {
      case Commandline(c) => c // add more commands
      // The ending line is then translated in TEXT mode.
      case _ => mode = TEXT; "</pre>\n" + Option(o2t(l)).getOrElse("") // command-sequence ends as soon as something doesn't look like a command and everything returns to normal
    }
  }

  /** iterate over org-file and return lines as transformed by o2t
    *
    * null-check is checked as this is considered the "ignore" marker (yucky but handy)
    *
    * @param fn filename
    * @return Iterable[String]
    */
  def org2textile(fn:String):Iterable[String] =
    (new FileLines(fn, f = o2t).view ++ Seq(fn).view.map(_ => orgEnd)).filter(_ != null)

  // closes the commands or list that the file left open and returns to TEXT mode for the next file
  def orgEnd:String = {val end = if (mode == COMMANDS) "</pre>" else listReset; mode = TEXT; if (end == "") null else end}
}
