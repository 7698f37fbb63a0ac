package mira

import Utils._
import scala.collection.mutable

/**
 * Classifiers, their training options, and the pipes and functions that make and score them.
 */
package object classifier {
  trait Classifier[T] {
    def classify(input: T): Seq[(Double, Symbol)]
    def regress(input: T): Double
  }

  trait ClassifierFactory[T] {
    def getClassifier(fn: String): Classifier[T]
  }

  trait TrainerTemplate extends ArgHandler {
    def log: Log

    var all = ""
    var trainSet = ""
    var testSet = ""
    var modelfn = ""
    var scorefn = ""
    var split = 0.9f
    var iter = 10
    var average = true

    config = config + ("Training" -> Params(
      "all" -> new Arg[String](all, all = _, "Labelled data, split per label into training and test data"),
      "train" -> new Arg[String](trainSet, trainSet = _, "Training data"),
      "test" -> new Arg[String](testSet, testSet = _, "Test data"),
      "model" -> new Arg[String](modelfn, modelfn = _, "Model file: written by training, else read"),
      "score" -> new Arg[String](scorefn, scorefn = _, "File for the scores of each test item"),
      "split" -> new Arg[Float](split, split = _, "Part of each label of --all that is used for training"),
      "iter" -> new Arg[Int](iter, iter = _, "Number of training passes"),
      "average" -> new Arg[Boolean](average, average = _, "Average the weights over the passes")))

    def modelTrainer = new MIRA()

    def datasetBreakdown(set: collection.Map[Symbol, Seq[_]]) {
      for ((label, items) <- set.toSeq.sortBy(_._1.name)) log("INFO", "%s: %d items", label.name, items.length)
    }

    // The first part of each label's items is for training, the rest for testing.
    def splitLabelledData[T](set: collection.Map[Symbol, Seq[(T, Symbol)]], split: Float) = {
      val parts = set.values.map(items => items.splitAt(math.round(items.length * split)))
      (parts.flatMap(_._1).toSeq, parts.flatMap(_._2).toSeq)
    }
  }

  // A pipe that passes its input on, with f of the whole input as its meta.
  private def aggregate[I, M](f: Iterable[I] => M): Pipe[I, Unit, I, M] = new Pipe[I, Unit, I, M] {
    def apply(metas: Vector[Unit], ins: Vector[Iterable[I]]) = ins.map(in => (f(in), in))
    def toListString = List(toString)
  }

  /**
   * The dictionary, index and probabilities of the features seen at least minCount times and with
   * probability at least prune; with unk, unkToken stands for the others.
   */
  def bkgS(minCount: Int, prune: Float, unk: Boolean = true, log: Log = new Log()) = aggregate { docs: Iterable[Seq[Symbol]] =>
    val counts = mutable.Map[Symbol, Int]().withDefaultValue(0)
    for (doc <- docs; t <- doc) counts(t) += 1
    val total = counts.values.sum.toDouble
    val kept = counts.toSeq.filter { case (t, c) => c >= minCount && c / total >= prune }.sortBy(_._1.name)
    val features = if (unk) kept :+ (unkToken -> math.max(total.toInt - kept.map(_._2).sum, 1)) else kept
    val index = features.map(_._1).toArray
    log("INFO", "Background model: %d of %d features", index.length, counts.size)
    (mutable.HashMap(index.zipWithIndex: _*): mutable.Map[Symbol, Int], index,
      new FV(features.indices.map(i => (i, features(i)._2 / total))))
  }

  // The mean and standard deviation of each dimension.
  val zbkg = aggregate { fvs: Iterable[FV] =>
    val dims = fvs.flatMap(_.data.map(_._1 + 1)).max
    val (sum, sum2) = (new Array[Double](dims), new Array[Double](dims))
    for (fv <- fvs; (i, v) <- fv.data) {
      sum(i) += v
      sum2(i) += v * v
    }
    val mean = sum.map(_ / fvs.size)
    // A constant dimension gets 1, so that znorm leaves it centred.
    val std = sum2.indices.map(i => math.sqrt(sum2(i) / fvs.size - mean(i) * mean(i))).map(s => if (s > 0) s else 1)
    (new FV(mean.indices zip mean), new FV(std.indices zip std))
  }

  def train(dims: Int, trainer: MIRA, average: Boolean, last: Int, regress: Boolean = false, log: Log = new Log()) =
    aggregate { data: Iterable[(FV, Symbol)] => trainer.train(data.toSeq, dims, average, last, regress, log) }

  def countTokens2[T](tokens: Seq[T]): Map[T, Int] = tokens.groupBy(identity).map { case (t, ts) => (t, ts.length) }

  // The counts as a vector over dict; with unk, unknown tokens count for unkToken.
  def counts2fv[T](dict: collection.Map[Symbol, Int], unk: Boolean): Map[Symbol, Int] => FV = { counts =>
    val v = mutable.Map[Int, Double]().withDefaultValue(0)
    for ((t, c) <- counts; i <- dict.get(t).orElse(if (unk) dict.get(unkToken) else None)) v(i) += c
    new FV(v.toSeq.sorted)
  }

  // Each feature's relative frequency against its background probability, mapped by f and capped at cutoff.
  private def bkgNorm(bkg: FV, cutoff: Float, f: Double => Double): FV => FV = {
    val p = bkg.data.toMap
    fv => {
      val total = fv.data.map(_._2).sum
      new FV(fv.data.map { case (i, v) => (i, math.min(f(v / total / p(i)), cutoff)) })
    }
  }

  def norm(bkg: FV, cutoff: Float) = bkgNorm(bkg, cutoff, identity)
  def lognorm[T](bkg: FV, cutoff: Float) = bkgNorm(bkg, cutoff, math.log)

  def znorm(mean: FV, std: FV): FV => FV = {
    val (m, s) = (mean.data.toMap, std.data.toMap)
    fv => new FV(fv.data.map { case (i, v) => (i, (v - m(i)) / s(i)) })
  }

  // The second vector follows the first n dimensions.
  def mergeVectors(n: Int): ((FV, FV)) => FV = { case (a, b) => new FV(a.data ++ b.data.map { case (i, v) => (i + n, v) }) }

  private def best(results: Iterable[(Seq[(Double, Symbol)], Symbol)]) = results.map { case (s, gold) => (gold, s.head) }.toSeq

  // The accuracy, and the confusion matrix: a row per gold label, a column per predicted label.
  def scoreClassification(results: Iterable[(Seq[(Double, Symbol)], Symbol)]) = {
    val pairs = best(results).map { case (gold, (_, label)) => (gold, label) }
    val labels = pairs.flatMap(p => Seq(p._1, p._2)).distinct.sortBy(_.name)
    val fmt = "%" + (labels.map(_.name.length) :+ 5).max + "s"
    val lines = ("gold\\" +: labels.map(_.name)) +: labels.map(g => g.name +: labels.map(l => pairs.count(_ == (g, l)).toString))
    (pairs.count(p => p._1 == p._2).toDouble / pairs.length, lines.map(_.map(fmt.format(_)).mkString(" ")))
  }

  // The mean squared error of the predicted values, and a line per gold label.
  def scoreRegression(results: Iterable[(Seq[(Double, Symbol)], Symbol)]) = {
    val pairs = best(results).map { case (gold, (value, _)) => (gold.name.toDouble, value) }
    def mse(ps: Seq[(Double, Double)]) = ps.map { case (g, v) => (v - g) * (v - g) }.sum / ps.length
    (mse(pairs), pairs.groupBy(_._1).toSeq.sortBy(_._1).map { case (g, ps) =>
      "%s: %d items, mean prediction %f, MSE %f".format(g, ps.length, ps.map(_._2).sum / ps.length, mse(ps)) })
  }
}
