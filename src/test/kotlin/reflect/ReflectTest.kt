/*
 * Checks memberProperties and primaryConstructor. The extension String.ext is not counted, the
 * primary constructor lists a then b, and a class with only a secondary constructor gives null.
 */
package reflect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReflectTest {
    class WithExtension(val a: Int, var b: String) {
        constructor(b: String) : this(0, b)
        val String.ext get() = length
    }

    class NoPrimary {
        constructor(x: Int)
    }

    @Test
    fun `member properties and primary constructor`() {
        assertEquals(setOf("a", "b"), WithExtension::class.memberProperties().map { it.name }.toSet())
        assertEquals(listOf("a", "b"), WithExtension::class.primaryConstructor()!!.parameters.map { it.name })
        assertNull(NoPrimary::class.primaryConstructor())
    }
}
