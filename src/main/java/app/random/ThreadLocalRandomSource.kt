/*
 * Supplies randomness from the calling thread's ThreadLocalRandom, looked up on every call instead
 * of being kept in a field.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import platformrandom.JavaRandomBase

internal class ThreadLocalRandomSource : JavaRandomBase() {
    /**
     * from is inclusive and until exclusive; from >= until throws IllegalArgumentException.
     */
    override fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)

    override fun javaRandom(): Random = ThreadLocalRandom.current()
}
