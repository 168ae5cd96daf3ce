/*
 * Checks kotlin-reflect's createLazyAnnotations. For java.lang.Runnable, read through
 * ReflectJavaClass, it gives exactly the FunctionalInterface annotation, which can also be found
 * by name. For an owner with no annotations but isDeprecatedInJavaDoc true, it gives a single
 * kotlin.Deprecated annotation.
 */
package lazy.resolve

import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectJavaClass
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotation
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationOwner
import kotlin.reflect.jvm.internal.impl.name.FqName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class LazyJavaAnnotationsTest {
    // kotlin-reflect's own context, kept by its descriptor of a Java class
    private val context = Runnable::class.let { (it as Any).javaClass.getMethod("getDescriptor").invoke(it) }
        .let { d -> d.javaClass.getDeclaredField("c").apply { isAccessible = true }.get(d) as LazyJavaResolverContext }

    @Test
    fun `annotations of a Java owner, and a Javadoc deprecation`() {
        // The context was obtained by calling getDescriptor reflectively on Runnable's KClass and
        // reading its private field "c"; a missing method or field throws while the test class is
        // built.
        val annotations = context.createLazyAnnotations(ReflectJavaClass(Runnable::class.java))
        assertEquals(listOf("java.lang.FunctionalInterface"), annotations.map { it.fqName?.asString() })
        assertNotNull(annotations.findAnnotation(FqName("java.lang.FunctionalInterface")))

        // No annotations and a null lookup leave the Javadoc flag as the only possible source of a
        // result.
        val deprecatedInJavadoc = object : JavaAnnotationOwner {
            override fun getAnnotations() = emptyList<JavaAnnotation>()
            override fun isDeprecatedInJavaDoc() = true
            override fun findAnnotation(fqName: FqName): JavaAnnotation? = null
        }
        val deprecated = context.createLazyAnnotations(deprecatedInJavadoc)
        // Not empty even though getAnnotations returns nothing.
        assertFalse(deprecated.isEmpty())
        assertEquals(listOf("kotlin.Deprecated"), deprecated.map { it.fqName?.asString() })
    }
}
