import Utils._

/**
 * Trains and tests ILR rating models on directories of labelled text files.
 */
object ILR extends Utils.InternalPipeRunner[Unit] with mira.classifier.TrainerTemplate with mira.classifier.ClassifierFactory[Seq[String]] {
    import mira.classifier._
    import mira.{ FV, LinearModel, unkToken }
    import scala.collection.mutable.{ Map => MMap, ArrayBuffer, HashMap }
    import text._

/* --- Bodies of functions used by pipeline --- */

    // Skip label data (second part of pair):
    val skipLabels: ((Seq[String], Symbol)) => Seq[String] = { labeltext => labeltext._1 }

    val ILRPlus = "^(\\d+)\\+$".r
    val ILRFrac = "^\\d+(\\.\\d*)?$".r

    // Converts ILR ratings strings to floating point numbers.  Strings ending
    // in `+` have 0.5 added to the floating point value.  Anything else
    // gives -1.
    def toILR(ilr : String): Float = ilr match{
        case ILRFrac(_) => ilr.toFloat
        case ILRPlus(n)  => n.toFloat + 0.5f 
        case _           => -1
    }

    //  Reads an ILR data-file.  First line should be the ILR rating, rest of
    //  the file is the raw text, split at <br> and <p> markup.
    def readDOMINO(f : String) = {
        var ilr = -1f
        val text = new ArrayBuffer[String]

        FileLines(f).map(_.trim).zipWithIndex.filter(_ != null).foreach{ case(line, idx) =>
            if(idx == 0) { 
                ilr = toILR(line)
            } else{
                if(line.matches("^.+$")) {
                    text ++= line.split("(\\s*&lt;br&gt;\\s*|\\s*(<br>|<p>)\\s*)+")
                }
            }
        }
    	
        if(ilr == -1){
        	log("WARN","file %s has no ILR rating!", f)
        	(text.toSeq, unkToken)
        } else (text.toSeq, Symbol(ilr.toString))
    }

    // Reads all .txt files of a directory with readDOMINO, skipping the
    // files without an ILR rating.
    def labelledFileInput(dir : String) = s2f(dir).listFiles.view.filter{
            _.getAbsolutePath.matches("^.*\\.txt$")
        }.flatMap{f =>
            val (text, ilr) = readDOMINO(f.getAbsolutePath)
            if(ilr == unkToken) None
            else Some((text, ilr))
        }

    val Abbr = "^([A-Za-z]|\\d+)\\.$".r
    val SEPunctWord = "^(\\p{P}+)(([^\\p{P}]|[\\p{Pc}])+?)(\\p{P}+)$".r
    val EndPunctWord = "^(([^\\p{P}]|[\\p{Pc}])+?)(\\p{P}+)$".r
    val StartPunctWord = "^(\\p{P}+)(([^\\p{P}]|[\\p{Pc}])+)$".r

    // Splits text at whitespace and hyphens, then separates leading and
    // trailing punctuation from the words.  Single letters and numbers
    // followed by a period are kept as abbreviations.
    val ilrSplit : String => Array[String] = 
        _.split("(\\s|\\p{Zs}|-)+")
        .flatMap{
            case Abbr(w) => Array(w + ".")
            case SEPunctWord(p1, w, _, p2) => Array(p1, w, p2)
            case EndPunctWord(w, _, p) => Array(w, p)
            case StartPunctWord(p, w, _) => Array(p, w)
            case s => Array(s) 
        }
    
    // An ordered feature extractor chain built from various normalizers,
    // built-in tokenizers, and the local tokenizers defined above.
    lazy val tokenizer = 
        liftC(cleanSpace(defaultSpace)) *
            liftC(normalizeURLs("+URL+")) *
            liftC(normalizeCurrency("+CURRENCY+")) *
            liftC(normalizeDate("+DATE+")) *
            liftC(normalizeNumbers("+NUMBER+")) *
            liftC(normalizeAbbrs) *
            liftC(normalizePunct) *
            liftC(decontract()) *
            liftC(lowerCase) *
            liftC(ilrSplit)

    // Simple, old-school document statistics features.
    val ilrLengths : Seq[String] => FV = {sents =>
        var wc, cc, slen = 0
        sents.foreach{s =>
            val words = tokenizer.on1(s)
            words.foreach{w =>
                wc += 1
                cc += w.length
            }
            slen += words.length
        }
        val ret = Array(slen.toDouble/sents.length, wc.toDouble, cc.toDouble/wc)
        new FV((0 until ret.length) zip ret)
    }

    // Lexical n-gram features, built on the tokenizer defined above.
    def ilrTokens(order : Int) = 
        liftC(tokensFromLines(s => tokenizer.on1(s))) *
            liftC(ngrams2[String](1,order,"-"))

    // Counts tokens, turns the counts into vectors and normalizes them
    // against the background model.
    def tokens2vectors(bkgmodel : FV,
                       dict : MMap[Symbol, Int],
                       cutoff : Float,
                       unk : Boolean = false ) =
        liftC(countTokens2[Symbol]) *
            liftC(counts2fv[String](dict, unk)) *
            liftC(lognorm[String](bkgmodel, cutoff))

    // Data set statistics normalization.
    def normalizeLengths(mean : FV, std : FV) =
        znorm(mean, std)

    // Extracts the above features given a pre-fit background model
    // (bkgmodel), dictionary (dict), feature extraction parameters
    // (order, cutoff), and length features normalizers (mean, std).
    def ilrExtractor(bkgmodel : FV,
                     dict     : MMap[Symbol, Int],
                     mean     : FV,
                     std      : FV,
                     order    : Int,
                     cutoff   : Float,
                     vocabSize: Int) = {
        val wordGenerator =
            ilrTokens(order) * tokens2vectors(bkgmodel, dict, cutoff)
        val lenGenerator =
            liftC(ilrLengths) * liftC(znorm(mean,std))
        val merger = mergeVectors(vocabSize)

        {doc : Seq[String] =>
            merger(wordGenerator.on1(doc) -> lenGenerator.on1(doc))
        }
    }

    // Reads a given model file and returns a classifier object configured
    // by that file.
    def getClassifier(fn: String): Classifier[Seq[String]] = {
        assert(s2f(fn).existe, "Can't find ILR model file: " + fn)
        withObjectInput(fn){f =>
            val order   = f.readObject.asInstanceOf[Int]
            val cutoff  = f.readObject.asInstanceOf[Float]
            val dict    = f.readObject.asInstanceOf[MMap[Symbol,Int]]
            val index   = f.readObject.asInstanceOf[Array[Symbol]]
            val mean    = FV.obj(f)
            val std     = FV.obj(f)
            val bkg     = FV.obj(f)
            val lm      = f.readObject.asInstanceOf[LinearModel]

            new Classifier[Seq[String]]{
                val fExtractor =
                    ilrExtractor(bkg, dict, mean, std, order, cutoff, index.length)
                def classify(input: Seq[String]) = lm.csortScores(fExtractor(input))
                def regress(input: Seq[String]) = classify(input)(0)._1
            }
        }
    }

/* --- Main method and argument handling ---*/

    override val program = "ilr-test"

    var ngOrder = 1
    var minCount = 2 // minimum count for background models
    var prune = 0f   // prune features with p < this value from the background model
    var cutoff = 1e10f // normalized features are forced to min(cutoff, feature value)
    var regress = true

    config = config + ("Front End" -> Params(
        "ngram-order" -> new Arg(ngOrder, (i : Int) => ngOrder = i,
              "N-gram order for feature extraction", ArgRW.readInt),
        "bkg-min-count" -> new Arg(minCount, (i : Int) => minCount = i,
              "Minimum count for background models", ArgRW.readInt),
        "bkg-prune" -> new Arg(prune, (f : Float) => prune = f,
              "Prune features with p < this value from the background model", ArgRW.readFloat),
        "norm-cutoff" -> new Arg(cutoff, (f : Float) => cutoff = f,
              "After normalization, force normalized feature to be min(norm-cutoff, feature-value)",
              ArgRW.readFloat)))
    config.sections("Training")("regress") =
        new Arg(regress, (b : Boolean) => regress = b, "Regress models", ArgRW.readBoolean)

    def run(args : Array[String]) = {
        assert(all != "" || trainSet != "" || modelfn != "")
       
        val (trainSplit, testSplit) =
            if(all == "") (null, null) else {
                val set = HashMap[Symbol, ArrayBuffer[(Seq[String], Symbol)]]()
                labelledFileInput(all).foreach{ case (doc, label) =>
                    if(!set.isDefinedAt(label)) set(label) = ArrayBuffer()
                    set(label) += doc -> label
                }
                
                // Print dataset breakdown:
                datasetBreakdown(set)

                splitLabelledData(set, split)
            }

        val trainer = modelTrainer

        // Either train a new model, or read a model from disk:
        val classifier = if(s2f(trainSet).existe || trainSplit != null) {
            log("INFO", "Starting training...")

            val input = if(s2f(trainSet).existe) 
                    labelledFileInput(trainSet) else trainSplit

            val labels = input.map(_._2).toList

            val wordFeatures = input |>: liftC(skipLabels) * ilrTokens(ngOrder)

            val lenFeatures = input |>: liftC(skipLabels) * liftC(ilrLengths)

            val ((dict, index, bkgmodel), _) =
                wordFeatures =+>: bkgS(minCount, prune, false)

            val ((lenmean, lenstd), _) = lenFeatures =+>: zbkg

            val wordVectors = (wordFeatures |>: tokens2vectors(bkgmodel, dict, cutoff)).toList
            val lenVectors = lenFeatures |>: liftC(normalizeLengths(lenmean, lenstd))

            val vectors = ((wordVectors zip lenVectors) |>:
                liftC(mergeVectors(index.length))).toSeq

            val vdims = index.length + lenmean.data.length

            log("INFO", "There are %d vectors in training", vectors.length)
            log("INFO", "There are %d dimensions in the feature space", vdims)
            val (model, _) = vectors.zip(labels) =+>:
                train(vdims, trainer, average, iter, regress)
            log("INFO", "Training complete.")
            val outfn = if(modelfn != "") modelfn else {
                val tf = java.io.File.createTempFile("tmp", "mod")
                tf.deleteOnExit
                tf.getAbsolutePath
            }
            withObjectOutput(outfn){f => 
                f.writeObject(ngOrder)
                f.writeObject(cutoff)
                f.writeObject(dict)
                f.writeObject(index)
                lenmean.writeObj(f)
                lenstd.writeObj(f)
                bkgmodel.writeObj(f)
                model.save(f)
            }
            getClassifier(outfn)
        } else {
            getClassifier(modelfn)
        }
        
        if(s2f(testSet).existe || testSplit != null){
            val input = if(s2f(testSet).existe) 
                labelledFileInput(testSet) else testSplit
            val labels = input.map(_._2).toList
            val scores = input.map{doc => classifier.classify(doc._1)}
            log("INFO", "# of trials: " + labels.length)
            val (accuracy, confmat) = if(regress) scoreRegression(scores zip labels)
                else scoreClassification(scores zip labels)
            log("INFO", "accuracy / regression MSE = %f", accuracy)
            confmat.foreach{c => log("INFO", c)}

            // Write each document's label, text and scores to the score
            // file:
            if(scorefn != ""){
                withPrint(scorefn){f =>
                    for(((in, sym), out) <- input.toList zip scores) {
                        f.println("%s %s ::: %s" % (sym.name, in,
                        out.map{case(c,s) => s.name + " -> " + c}.mkString(" ")))
                    }
                }
            }
        }
    }
}
