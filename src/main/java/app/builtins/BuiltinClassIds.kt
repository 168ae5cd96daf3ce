/*
 * Builds, once when the object is initialised, the set of top-level class ids for the numeric
 * primitive types plus String, Boolean and Enum; isBuiltinClass checks against this set.
 */
package app.builtins

import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames
import kotlin.reflect.jvm.internal.impl.name.ClassId

object BuiltinClassIds {
    val allBuiltinClassIds: Set<ClassId> = PrimitiveType.NUMBER_TYPES
        .map { StandardNames.getPrimitiveFqName(it) }
        .let { it + StandardNames.FqNames.string.toSafe() }
        .let { it + StandardNames.FqNames._boolean.toSafe() }
        .let { it + StandardNames.FqNames._enum.toSafe() }
        .mapTo(mutableSetOf()) { ClassId.topLevel(it) }

    fun builtinClassIds(): Set<ClassId> = allBuiltinClassIds
}
