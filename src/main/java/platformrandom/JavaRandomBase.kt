package platformrandom

/**
 * A kotlin.random.Random whose bits come from the java.util.Random that javaRandom() gives.
 */
internal abstract class JavaRandomBase : kotlin.random.Random() {
    abstract fun javaRandom(): java.util.Random

    // the upper bitCount bits of one random int; none for bitCount 0
    override fun nextBits(bitCount: Int): Int = javaRandom().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
