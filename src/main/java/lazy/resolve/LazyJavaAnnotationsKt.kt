package lazy.resolve

import annotations.Annotations
import structure.JavaAnnotationOwner

/**
 * Uses the default includeAnnotationsWithoutSource = false.
 */
fun LazyJavaResolverContext.createLazyAnnotations(annotationsOwner: JavaAnnotationOwner): Annotations =
        LazyJavaAnnotations(this, annotationsOwner)
