/*
 * Processor stage that maps every item in a collection with a shared meta value: doM transforms
 * the meta and doitM transforms one item given the original meta. The * operator chains two
 * stages, feeding the second the first's item outputs and transformed meta, and reuses the left
 * stage's log and tmpdir. Overloads without a meta use defaultMi, which holds its type's default
 * value until assigned.
 */
package Utils

import scala.io.Source

trait ComposableMio[I,Mi,O,Mo] extends Processor {
	def runProcess(command:String):Int= {
		val p = new ProcessBuilder(command.split("\\s+"):_*)
		p.redirectErrorStream(true)
		val proc=p.start()
		val bufferedSource=Source.fromInputStream(proc.getInputStream)
		for (line <- bufferedSource.getLines) {
			print(line)
		}
		// Output is drained before waiting so that a full pipe buffer cannot block the child.
		proc.waitFor()
		bufferedSource.close
		proc.exitValue()
	}

	def startup: Boolean = true
	def shutdown:Boolean=true

	def doM(input: Mi): Mo
	def doitM(input:I, meta:Mi):O

	def * [fO,fMo](f: ComposableMio[O,Mo,fO,fMo]) = {
		val that = this;
		new Processor with ComposableMio[I, Mi, fO, fMo] {
			override val log: Log = that.log
			override val tmpdir = that.tmpdir
			override def toString = that.toString + " * " + f.toString

			def doitM(input: I,meta:Mi): fO = f.doitM(that.doitM(input,meta), that.doM(meta))
			def doM(meta: Mi): fMo = f.doM(that.doM(meta))
		}
	}

	var defaultMi:Mi = _
	def on(inputs: Iterable[I],meta:Mi): (Mo,Iterable[O]) =
		((this.doM(meta)), inputs.map(x => doitM(x,meta)))

	def apply(inputs: Iterable[I],meta:Mi): (Mo,Iterable[O]) =
		this.on(inputs,meta)
	def |>: (inputM: (Iterable[I],Mi)): (Mo,Iterable[O]) =
		this.on(inputM._1,inputM._2)

	def on(inputs: Iterable[I]): Iterable[O] =
		this.on(inputs,defaultMi)._2
	def apply(inputs: Iterable[I]): Iterable[O] =
		this.on(inputs,defaultMi)._2
	def |>: (inputs: Iterable[I]): Iterable[O] =
		this.on(inputs,defaultMi)._2


	def apply(input: I,meta:Mi):O=doitM(input,meta)
	def apply1(input: I):O=doitM(input,defaultMi)
	def on1(input: I): O =doitM(input,defaultMi)
}
