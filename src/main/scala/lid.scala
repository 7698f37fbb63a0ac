/*
 * Trains and tests a text classifier on lines of the form label, tabs, text. Training cleans
 * whitespace, turns each text into character and word n-gram tokens, and builds a dictionary,
 * index and background model from those tokens. Each text's token counts then become a vector
 * normalized against the background model, and a linear model is trained on the vectors. The
 * settings, dictionary, index, background and model are written to one file, and the classifier is
 * always rebuilt by reading that file back. Test texts are then classified and scored, with
 * optional per-line output.
 */
import Utils._
import mira._
import mira.classifier._
import text._
import java.io._
import scala.collection.mutable.HashMap
import scala.collection.mutable.ArrayBuffer

object LID extends InternalPipeRunner[Unit] with TrainerTemplate with ClassifierFactory[String] {
  val program = "lid-test"

  /**
   * The label is the first run of non-whitespace, followed by one or more tabs; (?s) lets the text
   * span newlines. For example "en\thello" gives ("hello", 'en).
   */
  val LabelText = "(?s)^(\\S+)\\t+(.*)$".r
  /**
   * reads labelled data from a file with the format <code>lang \t doc</code>
   */
  def labelledFileInput(fn: String) = new FileLines(fn).zipWithIndex.map{
    case (s,idx) => s match {
      case LabelText(label, text) =>
        (text, Symbol(label))
      case _ => 
        // idx comes from zipWithIndex, so it counts from zero.
        throw new Fatal("line " + idx + ": '" + s + "' doesn't match!")
    }
  }

  def wcNgrams(corder: Int, worder: Int) = {
    // Character n-grams and word n-grams are built separately, both from order 1 up to their given
    // order and joined with "-", then concatenated into one token stream.
    val cn = liftC(charTokenizer) * liftC(ngrams2[Char](1, corder, "-"))
    val wn = liftC(wordTokenizer(defaultSpace)) * liftC(ngrams2[String](1, worder, "-"))
    (s: String) => {
      cn.on1(s) ++ wn.on1(s)
    }
  }

  def preprocess(corder: Int = 3, worder: Int = 1) = {
    cleanSpace(defaultSpace) * wcNgrams(corder, worder)
  }

  // n-gram counts turned into a feature vector and normalized against the background model
  def lidExtractor(bkg: FV, dict: collection.mutable.Map[Symbol,Int], corder: Int, worder: Int, cutoff: Float) = {
    // The steps after preprocess must stay the same as the vector pipeline in run, or stored
    // models will see different features at test time.
    preprocess(corder, worder) *
      liftC(countTokens2[Symbol]) *
        liftC(counts2fv(dict, true)) * liftC(norm(bkg, cutoff))
  }

  var wOrder = 1
  var cOrder = 3
  var minCount = 2
  var prune = 0.0f
  /**
   * The default is so large that the min(norm-cutoff, value) cap only changes extreme values.
   */
  var cutoff = 1e10f

  // command-line options for the front end
  config = config + ("Front End" -> Params(
    "bkg-min-count" -> new Arg[Int](minCount, minCount = _, "Minimum count for background models"),
    "bkg-prune" -> new Arg[Float](prune, prune = _, "Prune features with p < this value from the background model"),
    "norm-cutoff" -> new Arg[Float](cutoff, cutoff = _, "After normalization, force normalized feature to be min(norm-cutoff, feature-value)"),
    "word-ngram-order" -> new Arg[Int](wOrder, wOrder = _, "Word N-gram order for feature extraction"),
    "char-ngram-order" -> new Arg[Int](cOrder, cOrder = _, "Character N-gram order for feature extraction")
  ))

  /**
   * Reads the fields in exactly the order run writes them, so both sides must change together. The
   * orders and cutoff read here shadow the object's vars, so a loaded model keeps its own
   * settings.
   */
  def getClassifier(fn: String): Classifier[String] = {
    assert(fn.existe, "Can't find LID model file: " + fn)
    withObjectInput(fn) {f =>
      val cOrder = f.readObject.asInstanceOf[Int]
      val wOrder = f.readObject.asInstanceOf[Int]
      val cutoff = f.readObject.asInstanceOf[Float]
      val dict = f.readObject.asInstanceOf[collection.mutable.Map[Symbol, Int]]
      val index = f.readObject.asInstanceOf[Array[Symbol]]
      val bkg = FV.obj(f)
      val lm = f.readObject.asInstanceOf[LinearModel]
      new Classifier[String] {
        val fExtractor = lidExtractor(bkg, dict, cOrder, wOrder, cutoff).on1 _
        def classify(input: String) = lm.csortScores(fExtractor(input))
        def regress(input: String) = throw new Fatal("Regression not suppored for discrete class problems")
      }
    }
  }

  // drops the label, keeping the text
  val skipLabels: ((String, Symbol)) => String = _._1

  def run(args: Array[String]) = {
    // When a combined file is given, its lines are grouped by label before the split, so the split
    // is made from per-label groups.
    val (trainSplit, testSplit) = if (all != "") {
      val set = new HashMap[Symbol, ArrayBuffer[(String, Symbol)]]
      labelledFileInput(all) foreach { t =>
        val label = t._2
        if (!set.isDefinedAt(label)) {
          set(label) = new ArrayBuffer[(String, Symbol)]
        }
        set(label) += ((t._1, label))
      }
      datasetBreakdown(set)
      splitLabelledData(set, split)
    } else {
      (null, null)
    }

    val trainer = modelTrainer
    
    // get the classifier
    val classifier = if (trainSet.existe || trainSplit != null) {
      log("INFO", "Starting training...")
      val input = if (trainSet.existe) labelledFileInput(trainSet) else trainSplit
      // Labels are taken in a separate pass and zipped with the vectors later, so both passes over
      // input must give the same order.
      val labels = input.map(_._2).toList
      val prepped = input |>: liftC(skipLabels) * preprocess(cOrder, wOrder) 
      // Builds the dictionary, feature index and background model from the tokens, using the
      // minimum count and prune threshold.
      val ((dict, index, bkgmodel), _) = prepped =+>: bkgS(minCount, prune, log=log)
      val vectors = (prepped |>: (
        liftC(countTokens2[Symbol]) *
          liftC(counts2fv(dict, true)) *
          liftC(norm(bkgmodel, cutoff))
      )).toList
      log("INFO", "There are %d vectors in training", vectors.length)
      log("INFO", "There are %d dimensions in the feature space", index.length)
      val (model, _) = (vectors zip labels) =+>: train(index.length, trainer, average=average, last=iter, log=log)
      // With no model file name, the model goes to a temporary file that is deleted when the JVM
      // exits.
      val outfn = if (modelfn == "") {
        val tf = File.createTempFile("tmp", "mod")
        tf.deleteOnExit
        tf.getAbsolutePath
      } else modelfn
      log("INFO", "Training complete.")
      withObjectOutput(outfn) { f =>
        f.writeObject(cOrder)
        f.writeObject(wOrder)
        f.writeObject(cutoff)
        f.writeObject(dict)
        f.writeObject(index)
        bkgmodel.writeObj(f)
        model.save(f)
      }
      // Reloading the file just written gives trained and loaded models the same classify path.
      getClassifier(outfn)
    } else {
        getClassifier(modelfn)
    }

    if (testSet.existe || testSplit != null) {
      val input = if (testSet.existe) labelledFileInput(testSet) else testSplit
      val labels = input.map(_._2).toList
      val scores = input.map{t =>
        classifier.classify(t._1)
      }
      val (score, confmat) = scoreClassification(scores zip labels)
      log("INFO", "# of trials: " + labels.length)
      confmat foreach { c => log("INFO", c) }
      log("INFO", "accuracy = %f", score)
      if (scorefn != "") {
        withPrint(scorefn) { f =>
          input.toList zip scores foreach { case (t, scores) =>
              // Each line holds the true label, the text, then each label and its score in the
              // order classify returned them.
              f.println("%s %s ::: %s" % (t._2.name, t._1, scores.map(t => t._2.name + " -> " + t._1).mkString(" ")))
          }
        }
      }
    }
  }
}
