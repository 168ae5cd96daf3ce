package app.builtins

import app.builtins.i_2
import app.builtins.k_2
import eh.b_2

object BuiltinClassIds {
    /**
     * Built once at object initialization. Collecting into a set drops duplicate ids.
     */
    val allBuiltinClassIds: Set<b_2> = i_2.s
        .map { k_2.c(it) }
        .let { it + k_2.a_2.h.l() }
        .let { it + k_2.a_2.j.l() }
        .let { it + k_2.a_2.s.l() }
        .mapTo(mutableSetOf()) { b_2.m(it) }

    fun builtinClassIds(): Set<b_2> = allBuiltinClassIds
}
