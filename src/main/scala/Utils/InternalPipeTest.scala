package Utils

/**
 * Internal pipe Testing
 *
 * Beware all ye who enter here... Whilst the code is "simple" the composition
 * of interviwened function can trip you up very very easily.
 *
 * I strongly suggest you remove a good 30min to seep through the unit tests
 * and its implementation to familiarize yourself with this framework.
 *
 * The essentials of the UnitTesting goes as follows:
 * 1. Take a known input
 * 2. Zero in the given output through show work code
 * 3. run the uninstrumented function and check using
 * the idiom foo() shouldBe something
 *
 * It is also important to notice that here we are testing the *correctness* of
 * the constructs not the *execution* of these constructs, i.e.
 * parallel composition is not executed here
 *
 */
object InternalPipeTest extends UnitTester with InternalPipeSupport with JobQContainer
	with RunLockGenerator {

	import TCs._

	override implicit lazy val log = tlog

	val program = "internal-pipe-test"

	// Runs once, when the object is built and before any test body.
	setupRunLock()

	test("Simple Composable") {
		val input = List("test")

		val (l33t, uc, t7) = (new l33t, new uc, new t7)

		val composed1 = new l33t * new uc
		val composed2 = new uc * new l33t * new uc

		// testing signle work e([p])([p]) e([s])([s])
		l33t(input) shouldBe List("t3st")
		uc(input) shouldBe List("TEST")
		t7(input) shouldBe List("7es7")

		// testing that a composion of work [c][c] works
		composed1(input) shouldBe List("T3ST")
		// The result only holds if uc runs before l33t: uppercasing first leaves no "e" for l33t
		// to replace.
		composed2(input) shouldBe List("TEST")

		// testing that composing with a composition works
		(composed1 * t7)(input) shouldBe List("73S7")
	}

	test("Composable Paramter Setting and copy") {
		val input = List("test")

		// here we test the compositon is allways doing the correct ordering
		// at "wire"-time e[c]([f])([g]) == e[c]([f o g])
		// where c: is the composition constructor, e the executor, and o the
		// wiring operation (associtive)
		val composed1 = new l33t * new uc * new replacer()
		// here we test that a composition constructor with paramters work as
		// expected i.e. s5 is the properly initalized "thing"
		val s5 = new replacer("s", "5")
		val composed2 = new l33t * s5

		composed1(input) shouldBe List("T35T")
		// The expectations after this line rely on s5 matching case: "TEST" has no lowercase "s",
		// so (uclc(true) * s5) leaves it as is, while copy("S") swaps only the pattern and keeps
		// "5".
		composed2(input) shouldBe List("t35t")

		// Basic 2 element composition
		(s5 * new uclc(false)).on(input) shouldBe List("te5t")

		(new uclc(true) * s5).on(input) shouldBe List("TEST")
		// Complex composition with coppy (2 elements)
		// Note we specify which "argument" to copy only
		(new uclc(true) * s5.copy("S")).on(input) shouldBe List("TE5T")
		// Complex composition with copy (3 elements)
		(new uclc(true) * s5.copy("S") * new repeat(2)).on(input) shouldBe List("TE5TTE5TTE5T")
	}

	test("Processor prototype copy and set") {
		val input = List("test")
		val proto = new replacer()
		val r = proto.copy("test", "ffff")
		// gut check, basic prototype workes
		r(input) shouldBe List("ffff")
		// Because of the trailing ':', this calls r.|>:(input).
		val a = input |>: r
		a shouldBe List("ffff")

		// single work, without compostings -- all simple all good
		proto.copy("test","fffx")(input) shouldBe List("fffx")
		proto.copy("test","yyyy")(input) shouldBe List("yyyy")
		proto.copy("test","zzzz").on(input) shouldBe List("zzzz")
		val b = input |>: proto.copy("test","wwww")
		b shouldBe List("wwww")
		// composing from protos
		val c = proto.copy("test","ffff") * proto.copy("f","u")
		println("c = " + c)
		// proto is copied, never changed, so each copy starts fresh: "test" becomes "ffff", then
		// "f" becomes "u", giving "uuuu".
		c(input) shouldBe List("uuuu")
	}
	// tests a constructed pipe "1" element funcntions
	test("Lift: Simple Composable") {
		val input = List("test")

		val uc = (s: String) => s.toUpperCase
		val l33t = (s: String) => s.replaceAll("e", "3")
		val t7 = (s: String) => s.replaceAll("[tT]", "7")

		val composed1 = liftC(l33t) * liftC(uc)
		val composed2 = liftC(uc) * liftC(l33t) * liftC(uc)

		// testing signle work e([p])([p]) e([s])([s])
		liftC(l33t)(input) shouldBe List("t3st")
		liftC(uc)(input) shouldBe List("TEST")
		liftC(t7)(input) shouldBe List("7es7")
		// testing that a composion of work [c][c] works
		composed1(input) shouldBe List("T3ST")
		composed2(input) shouldBe List("TEST")

		// testing that composing with a composition works
		(composed1 * liftC(t7))(input) shouldBe List("73S7")
	}

	// tests execution of a non trivial (|>) constraction
	test("Simple Parallels") {

		val input = Vector(List("test"))

		val uc = (s: String) => s.toUpperCase
		val l33t = (s: String) => s.replaceAll("e", "3")
		val t7 = (s: String) => s.replaceAll("[tT]", "7")

		// Operators ending in ':' are right-associative, so this is uc.->:(l33t), yet l33t still
		// runs first ("T3ST").
		val pipe1 = l33t ->: uc

		val pipe2 = uc ->: l33t ->: uc

		val line = l33t ->: uc

		val pipe3 = line ->: t7

		F1toPipeLine(l33t)(input) shouldBe Vector(List("t3st"))
		F1toPipeLine(uc)(input) shouldBe Vector(List("TEST"))
		F1toPipeLine(t7)(input) shouldBe Vector(List("7es7"))
		pipe1(input) shouldBe Vector(List("T3ST"))
		pipe2(input) shouldBe Vector(List("TEST"))
		pipe3(input) shouldBe Vector(List("73S7"))
	}

	// tests execution of a fully mixed paralell program
	test("Complex parallels") {
		// Note : _no_ replacer here so that we can reuse
		val input = Vector(List("test"))

		val uc = (s: String) => s.toUpperCase
		val l33t = (s: String) => s.replaceAll("e", "3")
		val t7 = (s: String) => s.replaceAll("[tT]", "7")

		val mio = liftP(uc) + liftP(l33t)
		val pipe1 = l33t ->: mio ->: t7
		val pipe2 = uc ->: (liftP(t7) + liftP(l33t) + liftP(uc))
		val mio1 = liftP(uc) + liftP(l33t)
		val pipe3 = mio1 ->: (liftP(t7) + liftP(uc))

		// l33t gives "t3st", mio splits it into "T3ST" and "t3st", and t7 then maps each one, so
		// there are two results.
		pipe1(input) shouldBe Vector(List("73S7"), List("73s7"))
		// After uc no lowercase "e" is left, so the l33t branch returns "TEST" unchanged.
		pipe2(input) shouldBe Vector(List("7ES7"), List("TEST"), List("TEST"))
		// Fan-out order is outer branch first, then inner branch: "TEST" goes through t7 and uc
		// ("7ES7", "TEST"), then "t3st" does ("73s7", "T3ST").
		pipe3(input) shouldBe Vector(List("7ES7"), List("TEST"), List("73s7"), List("T3ST"))
	}

	// builds a parallel processor from the job queue factory
	test("Job queue parallels") {
		val pl = new puclc
		val input = Vector(List("test"))
	}
}
