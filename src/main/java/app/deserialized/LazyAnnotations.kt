package app.deserialized

import annotations.AnnotationEntry
import annotations.AnnotationSet
import storage.StorageManager
import storage.getValue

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

    private val annotations: List<AnnotationEntry> by lazyAnnotations

    override fun isEmpty(): Boolean = annotations.isEmpty()

    override fun iterator(): Iterator<AnnotationEntry> = annotations.iterator()
}
