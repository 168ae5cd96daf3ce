package app.builtins

import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType as i_2
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames as k_2
import kotlin.reflect.jvm.internal.impl.name.ClassId as b_2

object BuiltinClassIds {
    /**
     * Built once at object initialization. Collecting into a set drops duplicate ids.
     */
    val allBuiltinClassIds: Set<b_2> = i_2.NUMBER_TYPES
        .map { k_2.getPrimitiveFqName(it) }
        .let { it + k_2.FqNames.string.toSafe() }
        .let { it + k_2.FqNames._boolean.toSafe() }
        .let { it + k_2.FqNames._enum.toSafe() }
        .mapTo(mutableSetOf()) { b_2.topLevel(it) }

    fun builtinClassIds(): Set<b_2> = allBuiltinClassIds
}
