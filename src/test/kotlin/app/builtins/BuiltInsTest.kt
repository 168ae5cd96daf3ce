/*
 * Checks that the built-ins loader is the expected implementation, that DefaultBuiltIns resolves
 * kotlin.String, that builtinClassIds holds exactly the ten listed ids, and that isBuiltinClass
 * accepts the companion of Int but rejects an ordinary companion.
 */
package app.builtins

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.DescriptorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BuiltInsTest {
    /**
     * Gives the test a companion object that lies outside the built-ins.
     */
    class Holder { companion object }

    @Test
    fun `loader, default built-ins and the built-in class ids`() {
        assertTrue(BuiltInsLoader.getInstance() is BuiltInsLoaderImpl)

        val builtIns = DefaultBuiltIns.getInstance()
        // DescriptorUtils gives the fully qualified name of the built-in String descriptor.
        assertEquals("kotlin.String", DescriptorUtils.getFqNameSafe(builtIns.string).asString())

        assertEquals(
            listOf("Char", "Byte", "Short", "Int", "Float", "Long", "Double", "String", "Boolean", "Enum").map { "kotlin/$it" }.toSet(),
            BuiltinClassIds.builtinClassIds().map { it.asString() }.toSet()
        )
        // Int's companion is reached through the class descriptor behind its type constructor.
        assertTrue(BuiltinClassIds.isBuiltinClass((builtIns.intType.constructor.declarationDescriptor as ClassDescriptor).companionObjectDescriptor!!))
        // kotlin-reflect's descriptor of a companion outside the built-ins
        val other = Holder.Companion::class.let { (it as Any).javaClass.getMethod("getDescriptor").invoke(it) as ClassDescriptor }
        // Ensures the negative case below turns on built-in status, not on being a companion.
        assertTrue(other.isCompanionObject)
        assertFalse(BuiltinClassIds.isBuiltinClass(other))
    }
}
