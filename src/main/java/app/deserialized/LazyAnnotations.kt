package app.deserialized

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor as AnnotationEntry
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations as AnnotationSet
import kotlin.reflect.jvm.internal.impl.storage.StorageManager
import kotlin.reflect.jvm.internal.impl.name.FqName

/**
 * Annotations computed lazily through the given storage manager.
 */
internal open class LazyAnnotations(
    storageManager: StorageManager,
    compute: () -> List<AnnotationEntry>
) : AnnotationSet {
    /**
     * The list is taken from this value on first use by isEmpty or iterator.
     */
    private val lazyAnnotations = storageManager.createLazyValue(compute)

    private val annotations: List<AnnotationEntry> get() = lazyAnnotations()

    override fun isEmpty(): Boolean = annotations.isEmpty()

    override fun iterator(): MutableIterator<AnnotationEntry> = annotations.toMutableList().iterator()

    override fun findAnnotation(fqName: FqName) = AnnotationSet.DefaultImpls.findAnnotation(this, fqName)

    override fun hasAnnotation(fqName: FqName) = AnnotationSet.DefaultImpls.hasAnnotation(this, fqName)
}
