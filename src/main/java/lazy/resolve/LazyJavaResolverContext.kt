/*
 * Bundles the resolver components, a type parameter resolver and lazily computed default type
 * qualifiers into one context. Module and storage manager are read from the components on each
 * access. The type resolver is built together with the context from the same three parts.
 */
package lazy.resolve

import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor
import kotlin.reflect.jvm.internal.impl.load.java.JavaTypeQualifiersByElementType
import kotlin.reflect.jvm.internal.impl.storage.StorageManager
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.JavaTypeResolver
import kotlin.reflect.jvm.internal.impl.load.java.lazy.JavaResolverComponents
import kotlin.reflect.jvm.internal.impl.load.java.lazy.TypeParameterResolver

class LazyJavaResolverContext(
    val components: JavaResolverComponents,
    val typeParameterResolver: TypeParameterResolver,
    val delegateForDefaultTypeQualifiers: Lazy<JavaTypeQualifiersByElementType?>
) {
    val module: ModuleDescriptor
        get() = components.module

    val storageManager: StorageManager
        get() = components.storageManager

    /**
     * Computed on first read through the Lazy that the type resolver's context also receives, so
     * both contexts share one computed value.
     */
    val defaultTypeQualifiers: JavaTypeQualifiersByElementType? by delegateForDefaultTypeQualifiers

    /**
     * Built eagerly when the context is created, passing a kotlin-reflect context of the same parts to the resolver.
     */
    val typeResolver = JavaTypeResolver(kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext(components, typeParameterResolver, delegateForDefaultTypeQualifiers), typeParameterResolver)
}
