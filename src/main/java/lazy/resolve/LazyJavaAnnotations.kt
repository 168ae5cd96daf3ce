/*
 * Exposes a Java element's annotations as Kotlin annotation descriptors, converting each Java
 * annotation only when it is first needed. Iteration, lookup and the emptiness check all read
 * through one memoized conversion. Each also accounts for a deprecation annotation that may come
 * from Javadoc instead of a real annotation.
 */
package lazy.resolve

import kotlin.reflect.jvm.internal.impl.load.java.components.JavaAnnotationMapper.INSTANCE as JavaAnnotationMapper
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotation
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationOwner
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext

class LazyJavaAnnotations(
        private val context: LazyJavaResolverContext,
        private val annotationOwner: JavaAnnotationOwner,
        private val includeAnnotationsWithoutSource: Boolean = false
) : Annotations {
    /**
     * Conversions are cached per Java annotation, so repeated iteration or lookups reuse one
     * descriptor. A null result is cached too, and callers later filter it out or replace it with
     * the mapped lookup.
     */
    private val annotationDescriptors = context.components.storageManager.createMemoizedFunctionWithNullableValues { annotation: JavaAnnotation ->
        JavaAnnotationMapper.mapOrResolveJavaAnnotation(annotation, context, includeAnnotationsWithoutSource)
    }

    /**
     * Javadoc deprecation alone keeps the collection non-empty, matching the extra deprecated
     * entry that iterator may append.
     */
    override fun isEmpty(): Boolean =
        annotationOwner.annotations.isEmpty() && !annotationOwner.isDeprecatedInJavaDoc

    override fun iterator(): MutableIterator<AnnotationDescriptor> {
        // Converted annotations come first, then the mapped deprecated annotation if there is one.
        // Nulls from either step are dropped, and the result is copied into a new list, so removal
        // through this iterator only touches the copy.
        return annotationOwner.annotations.asSequence()
                .map(annotationDescriptors)
                .plus(JavaAnnotationMapper.findMappedJavaAnnotation(StandardNames.FqNames.deprecated, annotationOwner, context))
                .filterNotNull()
                .toMutableList().iterator()
    }

    override fun findAnnotation(fqName: FqName): AnnotationDescriptor? {
        val annotation = annotationOwner.findAnnotation(fqName)
        val found = annotation?.let { annotationDescriptors(it) }
        // A direct match that converts to null also falls through to the mapped lookup.
        return found ?: JavaAnnotationMapper.findMappedJavaAnnotation(fqName, annotationOwner, context)
    }

    override fun hasAnnotation(fqName: FqName) = Annotations.DefaultImpls.hasAnnotation(this, fqName)
}

/**
 * Leaves includeAnnotationsWithoutSource at its false default.
 */
fun LazyJavaResolverContext.createLazyAnnotations(annotationsOwner: JavaAnnotationOwner): Annotations =
        LazyJavaAnnotations(this, annotationsOwner)
