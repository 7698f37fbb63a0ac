import java.io.{ObjectInputStream, ObjectOutputStream}
import Utils.Log

/**
 * Sparse feature vectors, linear models and their online MIRA trainer.
 */
package object mira {
  // The feature of tokens outside the dictionary.
  val unkToken = Symbol("<unk>")

  // A sparse vector: (index, value) pairs.
  class FV(pairs: Seq[(Int, Double)]) {
    val data = pairs.toArray
    def writeObj(out: ObjectOutputStream) = out.writeObject(data)
  }

  object FV {
    def obj(in: ObjectInputStream) = new FV(in.readObject.asInstanceOf[Array[(Int, Double)]])
  }

  /**
   * One weight vector per label, its last weight a bias; a regression model has one vector, whose
   * score is the predicted value.
   */
  class LinearModel(val labels: Array[Symbol], val weights: Array[Array[Double]], val regress: Boolean)
      extends Serializable {
    def score(fv: FV, k: Int) = fv.data.foldLeft(weights(k).last) { case (s, (i, v)) => s + weights(k)(i) * v }

    // Best first.
    def csortScores(fv: FV): Seq[(Double, Symbol)] =
      labels.indices.map(k => (score(fv, k), labels(k))).sortBy(-_._1)

    def save(out: ObjectOutputStream) = out.writeObject(this)
  }

  /**
   * Online passive-aggressive (MIRA) training, with updates capped at C.
   */
  class MIRA(val C: Double = 1.0) {
    def train(data: Seq[(FV, Symbol)], dims: Int, average: Boolean, passes: Int, regress: Boolean, log: Log) = {
      val labels = if (regress) Array(Symbol("value")) else data.map(_._2).distinct.sortBy(_.name).toArray
      val label = labels.zipWithIndex.toMap
      val model = new LinearModel(labels, Array.fill(labels.length, dims + 1)(0.0), regress)
      val sum = Array.fill(labels.length, dims + 1)(0.0)
      def update(k: Int, fv: FV, tau: Double) {
        val w = model.weights(k)
        w(dims) += tau
        for ((i, v) <- fv.data) w(i) += tau * v
      }
      for (pass <- 1 to passes) {
        // The number of errors, or the sum of squared errors.
        var loss = 0.0
        for ((fv, gold) <- data) {
          val norm2 = fv.data.map(p => p._2 * p._2).sum + 1
          if (regress) {
            // The labels are numbers; the loss is the squared error.
            val err = gold.name.toDouble - model.score(fv, 0)
            loss += err * err
            update(0, fv, math.max(-C, math.min(C, err / norm2)))
          } else {
            // The gold label against the best other label, with a margin of 1.
            val g = label(gold)
            val (best, k) = labels.indices.filter(_ != g).map(k => (model.score(fv, k), k)).max
            val margin = model.score(fv, g) - best
            if (margin <= 0) loss += 1
            if (margin < 1) {
              val tau = math.min(C, (1 - margin) / (2 * norm2))
              update(g, fv, tau)
              update(k, fv, -tau)
            }
          }
        }
        log("INFO", "pass %d: loss %f", pass, loss)
        for (k <- sum.indices; i <- sum(k).indices) sum(k)(i) += model.weights(k)(i)
      }
      if (average) new LinearModel(labels, sum.map(_.map(_ / passes)), regress) else model
    }
  }
}
