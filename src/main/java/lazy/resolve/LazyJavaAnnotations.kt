package lazy.resolve

import annotationmapping.JavaAnnotationMapper
import annotations.AnnotationDescriptor
import annotations.Annotations
import builtins.StandardNames
import names.FqName
import structure.JavaAnnotation
import structure.JavaAnnotationOwner

class LazyJavaAnnotations(
        private val c: LazyJavaResolverContext,
        private val annotationOwner: JavaAnnotationOwner,
        private val includeAnnotationsWithoutSource: Boolean = false
) : Annotations {
    /**
     * Memoized per JavaAnnotation, so each annotation is mapped once. Null results are cached too
     * and filtered out later.
     */
    private val annotationDescriptors = c.components.storageManager.createMemoizedFunctionWithNullableValues { annotation: JavaAnnotation ->
        JavaAnnotationMapper.mapOrResolveJavaAnnotation(annotation, c, includeAnnotationsWithoutSource)
    }

    /**
     * A Javadoc deprecation makes this non-empty even with no source annotations, because iterator
     * also appends the mapped deprecated annotation.
     */
    override val isEmpty: Boolean
        get() = annotationOwner.annotations.isEmpty() && !annotationOwner.isDeprecatedInJavaDoc

    override fun iterator(): Iterator<AnnotationDescriptor> {
        return annotationOwner.annotations.asSequence()
                .map(annotationDescriptors)
                .plus(JavaAnnotationMapper.findMappedJavaAnnotation(StandardNames.FqNames.deprecated, annotationOwner, c))
                .filterNotNull()
                .iterator()
    }

    override fun findAnnotation(fqName: FqName): AnnotationDescriptor? {
        val annotation = annotationOwner.findAnnotation(fqName)
        val found = annotation?.let { annotationDescriptors(it) }
        // Also falls back to a mapped annotation when the owner has no annotation with this name
        // or it maps to null.
        return found ?: JavaAnnotationMapper.findMappedJavaAnnotation(fqName, annotationOwner, c)
    }
}
