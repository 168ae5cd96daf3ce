/*
 * Wraps an annotation list whose computation is deferred to the storage manager's lazy value, so
 * every query below reads the same computed list.
 */
package app.deserialized

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.storage.StorageManager
import kotlin.reflect.jvm.internal.impl.name.FqName

/**
 * Annotations computed lazily through the given storage manager.
 */
internal open class LazyAnnotations(
    storageManager: StorageManager,
    compute: () -> List<AnnotationDescriptor>
) : Annotations {
    /**
     * compute does not run here; it runs on the first read of annotations, and later reads get the
     * stored result.
     */
    private val lazyAnnotations = storageManager.createLazyValue(compute)

    private val annotations: List<AnnotationDescriptor> get() = lazyAnnotations()

    override fun isEmpty(): Boolean = annotations.isEmpty()

    /**
     * The iterator walks a fresh mutable copy, so remove() through it changes only that copy,
     * never the cached list.
     */
    override fun iterator(): MutableIterator<AnnotationDescriptor> = annotations.toMutableList().iterator()

    /**
     * Both lookups use the default implementations from Annotations, applied to this instance.
     */
    override fun findAnnotation(fqName: FqName) = Annotations.DefaultImpls.findAnnotation(this, fqName)

    override fun hasAnnotation(fqName: FqName) = Annotations.DefaultImpls.hasAnnotation(this, fqName)
}
