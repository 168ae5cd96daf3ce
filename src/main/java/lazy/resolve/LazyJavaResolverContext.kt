package lazy.resolve

import descriptors.ModuleDescriptor
import qualifiers.JavaTypeQualifiersByElementType
import storage.StorageManager
import types.JavaTypeResolver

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
     * Computed by the lazy delegate on first access and may be null.
     */
    val defaultTypeQualifiers: JavaTypeQualifiersByElementType? by delegateForDefaultTypeQualifiers

    /**
     * Built eagerly when the context is created, passing this context to the resolver.
     */
    val typeQualifierResolver = JavaTypeResolver(this, typeParameterResolver)
}
