import java.util.regex.Matcher

/**
 * Tokenizers and normalizers of text, each a function.
 */
package object text {
  // A run of white space, as a regular expression.
  val defaultSpace = "[\\s\\p{Z}]+"

  def cleanSpace(space: String): String => String = _.replaceAll(space, " ").trim
  val charTokenizer: String => Seq[Char] = _.toSeq
  def wordTokenizer(space: String): String => Seq[String] = _.split(space).filter(_.nonEmpty)

  // Every n-gram with min <= n <= max, its items joined by sep.
  def ngrams2[T](min: Int, max: Int, sep: String): Seq[T] => Seq[Symbol] = s =>
    for (n <- min to max; i <- 0 to s.length - n) yield Symbol(s.slice(i, i + n).mkString(sep))

  def tokensFromLines(f: String => Seq[String]): Seq[String] => Seq[String] = _.flatMap(f)

  private def replace(regex: String, by: String): String => String = _.replaceAll(regex, Matcher.quoteReplacement(by))

  def normalizeURLs(placeholder: String) = replace("\\b(https?://|www\\.)\\S+", placeholder)
  def normalizeCurrency(placeholder: String) = replace("\\p{Sc}\\s*\\d+([.,]\\d+)*", placeholder)
  def normalizeDate(placeholder: String) = replace("\\b\\d{1,4}[/.-]\\d{1,2}[/.-]\\d{1,4}\\b", placeholder)
  def normalizeNumbers(placeholder: String) = replace("\\d+([.,]\\d+)*", placeholder)

  // Dotted abbreviations lose their dots: "U.S.A." becomes "USA".
  val normalizeAbbrs: String => String = "\\b(\\p{L}\\.){2,}".r.replaceAllIn(_, m => m.matched.replace(".", ""))

  // Typographic quotes, dashes and ellipses become their ASCII forms.
  val normalizePunct: String => String = _.replaceAll("[\\u2018\\u2019\\u201A\\u2032]", "'")
    .replaceAll("[\\u201C\\u201D\\u201E\\u2033]", "\"").replaceAll("[\\u2010-\\u2015]", "-").replace("\u2026", "...")

  // English contractions written out: "can't" becomes "can not", "they're" "they are".
  def decontract(): String => String = s => Seq("\\b(?i)can't" -> "can not", "\\b(?i)won't" -> "will not",
    "(?i)n't\\b" -> " not", "(?i)'re\\b" -> " are", "(?i)'ll\\b" -> " will", "(?i)'ve\\b" -> " have",
    "(?i)'m\\b" -> " am", "(?i)'d\\b" -> " would").foldLeft(s) { case (t, (regex, by)) => t.replaceAll(regex, by) }

  val lowerCase: String => String = _.toLowerCase
}
