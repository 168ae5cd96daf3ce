// Stand-in for Couchbase Lite's Expression (Couchbase Lite is not served here): evaluated against
// a document's properties. As in the library's query language, a comparison of values of different
// kinds, or with a missing or null value, is not true; numbers compare by value, strings by their
// characters.
package com.couchbase.lite

abstract class Expression {

    internal abstract fun evaluate(properties: Map<String, Any?>): Any?

    fun equalTo(other: Expression): Expression = of { compare(evaluate(it), other.evaluate(it)) == 0 }

    fun greaterThanOrEqualTo(other: Expression): Expression = of { (compare(evaluate(it), other.evaluate(it)) ?: -1) >= 0 }

    fun lessThanOrEqualTo(other: Expression): Expression = of { (compare(evaluate(it), other.evaluate(it)) ?: 1) <= 0 }

    fun and(other: Expression): Expression = of { evaluate(it) == true && other.evaluate(it) == true }

    fun `in`(vararg expressions: Expression): Expression =
        of { properties -> evaluate(properties).let { value -> expressions.any { compare(value, it.evaluate(properties)) == 0 } } }

    companion object {
        fun property(property: String): Expression = of { it[property] }

        fun string(value: String?): Expression = of { value }

        fun intValue(value: Int): Expression = of { value }

        private fun of(value: (Map<String, Any?>) -> Any?): Expression = object : Expression() {
            override fun evaluate(properties: Map<String, Any?>) = value(properties)
        }

        private fun compare(a: Any?, b: Any?): Int? = when {
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            else -> null
        }
    }
}
