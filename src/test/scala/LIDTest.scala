/*
 * Checks the LID program on a small English and German corpus: retraining and reloading the model
 * must give identical scores, and a completion mail goes out only when --notify is set. The
 * n-gram, background, split and accuracy helpers are checked against worked results.
 */
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import java.nio.file.{Files, Path}
import mira._
import mira.classifier._
import org.junit.Assert._
import org.junit.Test
import scala.collection.JavaConverters._

class LIDTest {
  val dir = Files.createTempDirectory("lid")
  def write(name: String, lines: Seq[String]) = Files.write(dir.resolve(name), lines.asJava).toString
  def read(fn: String) = Files.readAllLines(dir.resolve(fn)).asScala

  val docs = Seq(
    "en" -> Seq("the cat sat on the mat", "this is a small house", "where is the train station", "the weather is nice today",
      "she reads a book every evening", "it is raining in the city", "the children play in the garden"),
    "de" -> Seq("die katze sitzt auf der matte", "das ist ein kleines haus", "wo ist der bahnhof", "das wetter ist heute schön",
      "sie liest jeden abend ein buch", "es regnet in der stadt", "die kinder spielen im garten"))
  /**
   * The first five sentences of each language train and the last two test, which gives four score
   * lines.
   */
  val train = write("train", for ((l, ds) <- docs; d <- ds.take(5)) yield l + "\t" + d)
  val test = write("test", for ((l, ds) <- docs; d <- ds.drop(5)) yield l + "\t" + d)
  val model = dir.resolve("model").toString
  def args(more: String*) = Array("--train", train, "--test", test, "--model", model, "--iter", "10", "--split", "0.9",
    "--all", "", "--score", "", "--notify", "", "--char-ngram-order", "3", "--word-ngram-order", "1",
    "--bkg-min-count", "1", "--bkg-prune", "0", "--norm-cutoff", "1e10") ++ more

  @Test def trainThenLoadAndScore() {
    LID.ep(args("--score", dir.resolve("s1").toString))
    LID.ep(args("--train", "", "--score", dir.resolve("s2").toString))
    val scores = read("s1")
    assertEquals(scores, read("s2"))
    assertEquals(4, scores.length)
    // The backreference makes the first label after ::: equal the gold label, so every test
    // sentence must be classified right.
    for (line <- scores) assertTrue(line, line.matches("(\\w+) .* ::: \\1 -> \\S+ \\w+ -> \\S+"))
  }

  @Test def notifiesOnCompletion() {
    val mail = new GreenMail(new ServerSetup(25, "localhost", "smtp"))
    mail.start()
    try {
      LID.main(args("--notify", "a@b.c", "--mailserver", "localhost"))
      // With --notify empty no mail is sent, so only one message arrives in all.
      LID.main(args())
      assertEquals(1, mail.getReceivedMessages.length)
      assertTrue(mail.getReceivedMessages()(0).getSubject.startsWith("[lid-test] completed"))
    } finally mail.stop()
  }

  @Test def ngramsOfEachOrder() {
    // For "ab", n = 3 gives the empty range 0 to -1, so no n-grams result.
    assertEquals(Seq("a", "b", "c", "a-b", "b-c").map(Symbol(_)), text.ngrams2[Char](1, 2, "-")("abc"))
    assertEquals(Seq(), text.ngrams2[Char](3, 3, "-")("ab"))
  }

  @Test def backgroundModel() {
    val docs = Seq(Seq('a, 'a, 'b), Seq('a, 'c))
    // The counts are a 3, b 1 and c 1, out of 5. Only a reaches the minimum of 2, and unkToken
    // takes the remaining 2, which gives 0.6 and 0.4.
    val ((dict, index, bkg), _) = docs =+>: bkgS(2, 0f)
    assertEquals(Seq('a, unkToken), index.toSeq)
    assertEquals(Seq((0, 0.6), (1, 0.4)), bkg.data.toSeq)
    assertEquals(Seq('a), (docs =+>: bkgS(2, 0f, false))._1._2.toSeq)
    // With unk, b and c add 1 + 2 = 3 under unkToken's index; without it, they are dropped.
    assertEquals(Seq((0, 2.0), (1, 3.0)), counts2fv(dict, true)(Map('a -> 2, 'b -> 1, 'c -> 2)).data.toSeq)
    assertEquals(Seq((0, 2.0)), counts2fv(dict, false)(Map('a -> 2, 'b -> 1)).data.toSeq)
  }

  @Test def splitPerLabel() {
    val set = Map('a -> Seq(1, 2, 3, 4).map((_, 'a)), 'b -> Seq(5, 6).map((_, 'b)))
    // Each label splits on its own: round(4 * 0.5) = 2 items of a train, and round(2 * 0.5) = 1
    // item of b.
    val (train, test) = LID.splitLabelledData(set, 0.5f)
    assertEquals(Set(1, 2, 5), train.map(_._1).toSet)
    assertEquals(Set(3, 4, 6), test.map(_._1).toSet)
  }

  @Test def classificationAccuracy() {
    val (accuracy, lines) = scoreClassification(Seq(
      (Seq((1.0, 'a), (0.0, 'b)), 'a), (Seq((1.0, 'b), (0.0, 'a)), 'a), (Seq((1.0, 'b)), 'b)))
    assertEquals(2.0 / 3, accuracy, 1e-9)
    assertEquals(Seq("    a     1     1", "    b     0     1"), lines.tail)
  }
}
