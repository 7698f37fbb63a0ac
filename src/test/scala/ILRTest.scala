/*
 * Checks the ILR program end to end on generated rated documents, and checks its rating parser and
 * tokenizer, the text normalizers, and the vector and scoring helpers, all in a fresh temporary
 * directory.
 */
import java.nio.file.Files
import mira.FV
import mira.classifier._
import org.junit.Assert._
import org.junit.Test
import scala.collection.JavaConverters._

class ILRTest {
  val dir = Files.createTempDirectory("ilr")
  def write(name: String, text: String) = Files.write(dir.resolve(name), text.getBytes("UTF-8")).toString

  @Test def regressionTrainThenLoad() {
    val easy = Seq("the cat is big.", "i see a red ball.", "we go home now.")
    val hard = Seq("notwithstanding considerable institutional resistance, the recommendations were implemented.",
      "the epistemological ramifications of indeterminacy remain profoundly contested.")
    for (i <- 0 until 8) {
      val sents = if (i % 2 == 0) easy else hard
      // Each document has a rating line, the sentences joined by <br>, and a <p> paragraph; even
      // files are easy and rated 1, odd ones hard and rated 3+.
      write("doc" + i + ".txt", Seq("1", "3+")(i % 2) + "\n" + sents.mkString("<br>") + "\n<p>" + sents.head)
    }
    // Its rating line is empty; the count of eight score lines below expects no line for it.
    write("unrated.txt", "\nno rating")
    // Options apply left to right, so the extra arguments override these; the second run clears
    // --train and must reproduce the first run's scores from the model file.
    def run(more: String*) = ILR.ep(Array("--train", dir.toString, "--test", dir.toString, "--model", dir.resolve("m").toString,
      "--all", "", "--regress", "true", "--iter", "10", "--ngram-order", "1", "--bkg-min-count", "2") ++ more)
    run("--score", dir.resolve("s1").toString)
    run("--train", "", "--score", dir.resolve("s2").toString)
    val scores = Files.readAllLines(dir.resolve("s1")).asScala
    assertEquals(scores, Files.readAllLines(dir.resolve("s2")).asScala)
    assertEquals(8, scores.length)
    for (line <- scores) {
      // Each line begins with the gold value and ends with " -> " and the prediction, which must
      // lie within 0.5 of the gold value.
      val (gold, value) = (line.split(" ")(0).toDouble, line.split(" -> ")(1).toDouble)
      assertEquals(line, gold, value, 0.5)
    }
  }

  @Test def ratings() {
    assertEquals(Seq(2f, 2.5f, 2.5f, -1f), Seq("2", "2+", "2.5", "x").map(ILR.toILR))
    val fn = write("doc.txt", "2+\none<br>two &lt;br&gt; three\n\n<p>four\n")
    // The escaped &lt;br&gt; also splits, the blank line stays as an empty sentence, <p> is
    // dropped, and the rating becomes the label.
    assertEquals((Seq("one", "two", "three", "", "four"), Symbol("2.5")), ILR.readDOMINO(fn))
  }

  @Test def tokenizer() {
    assertEquals(Seq("(", "hello", "),", "world", ".", "A.", "3.", "e", "mail"), ILR.ilrSplit("(hello), world. A. 3. e-mail").toSeq)
    assertEquals("see +URL+ now", text.normalizeURLs("+URL+")("see http://a.b/c now"))
    assertEquals("costs +C+", text.normalizeCurrency("+C+")("costs $4,000.50"))
    assertEquals("on +D+", text.normalizeDate("+D+")("on 12/03/2020"))
    assertEquals("+N+ of +N+", text.normalizeNumbers("+N+")("3 of 1,000.5"))
    assertEquals("the USA army", text.normalizeAbbrs("the U.S.A. army"))
    assertEquals("'a' \"b\" c-d ...", text.normalizePunct("\u2018a\u2019 \u201Cb\u201D c\u2014d \u2026"))
    assertEquals("I can not, they are", text.decontract()("I can't, they're"))
    assertEquals("ab", text.lowerCase("AB"))
  }

  @Test def vectorsAndScores() {
    // Dimension 0 has mean 2 and deviation sqrt((1+9)/2 - 4) = 1; dimension 1 is constant, so its
    // deviation is set to 1, and (1, 2) normalizes to (-1, 0).
    val ((mean, std), _) = Seq(new FV(Seq((0, 1.0), (1, 2.0))), new FV(Seq((0, 3.0), (1, 2.0)))) =+>: zbkg
    assertEquals(Seq((0, 2.0), (1, 2.0)), mean.data.toSeq)
    assertEquals(Seq((0, -1.0), (1, 0.0)), znorm(mean, std)(new FV(Seq((0, 1.0), (1, 2.0)))).data.toSeq)
    assertEquals(Seq((1, 1.0), (3, 2.0)), mergeVectors(2)((new FV(Seq((1, 1.0))), new FV(Seq((1, 2.0))))).data.toSeq)
    // The squared errors are 1 and 0, so the mean is 0.5.
    val (mse, _) = scoreRegression(Seq((Seq((2.0, 'value)), Symbol("1.0")), (Seq((3.0, 'value)), Symbol("3.0"))))
    assertEquals(0.5, mse, 1e-9)
  }
}
