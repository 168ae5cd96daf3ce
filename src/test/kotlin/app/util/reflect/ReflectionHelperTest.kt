/*
 * Checks that ReflectionHelper lookups give null instead of throwing for an unknown class, an
 * unknown method or a wrong parameter type, and that invokeMethod returns the call's result.
 */
package app.util.reflect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReflectionHelperTest {

    @Test
    fun lookupsGiveNullForWhatIsMissingAndAThrowingTargetGivesNull() {
        val string = ReflectionHelper.classOrNull("java.lang.String")!!
        assertNull(ReflectionHelper.classOrNull("no.such.Type"))
        assertNull(ReflectionHelper.loadClassFromContext(RuntimeEnvironment.getApplication(), "no.such.Type"))
        assertNull(ReflectionHelper.findDeclaredMethod(string, "noSuchMethod"))
        // charAt takes an int, so asking for a String parameter finds nothing.
        assertNull(ReflectionHelper.findPublicMethod(string, "charAt", String::class.java))

        val charAt = ReflectionHelper.findPublicMethod(string, "charAt", Int::class.java)!!
        assertEquals('b', ReflectionHelper.invokeMethod(string, charAt, "ab", 1))
        // Index 5 is out of range for "ab", so charAt throws inside the call and invokeMethod
        // gives null.
        assertNull(ReflectionHelper.invokeMethod(string, charAt, "ab", 5))
    }
}
