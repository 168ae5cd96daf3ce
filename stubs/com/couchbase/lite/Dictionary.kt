// Stand-in for Couchbase Lite's Dictionary, MutableDictionary, Array and MutableArray (Couchbase
// Lite is not served here): in-memory values; nested maps and lists become dictionaries and arrays,
// and toMap/toList give plain maps and lists back.
package com.couchbase.lite

open class Dictionary internal constructor(values: Map<String, Any?>) {
    internal val data = LinkedHashMap<String, Any?>().also { copy -> values.forEach { (k, v) -> copy[k] = wrap(v) } }

    fun getString(key: String): String? = data[key] as? String

    open fun getDictionary(key: String): Dictionary? = data[key] as? Dictionary

    fun toMap(): Map<String, Any?> = data.mapValuesTo(LinkedHashMap()) { unwrap(it.value) }
}

class MutableDictionary(values: Map<String, Any?> = emptyMap()) : Dictionary(values) {
    override fun getDictionary(key: String): MutableDictionary? = data[key] as? MutableDictionary
    fun setString(key: String, value: String?) = set(key, value)
    fun setInt(key: String, value: Int) = set(key, value)
    fun setDouble(key: String, value: Double) = set(key, value)
    fun setBoolean(key: String, value: Boolean) = set(key, value)
    fun setNumber(key: String, value: Number?) = set(key, value)
    fun setDictionary(key: String, value: Dictionary?) = set(key, value)
    fun setArray(key: String, value: Array?) = set(key, value)
    fun remove(key: String): MutableDictionary = apply { data.remove(key) }
    private fun set(key: String, value: Any?): MutableDictionary = apply { data[key] = value }
}

open class Array internal constructor(values: List<Any?>) {
    internal val items = values.mapTo(ArrayList()) { wrap(it) }

    fun toList(): List<Any?> = items.map { unwrap(it) }
}

class MutableArray(values: List<Any?> = emptyList()) : Array(values) {
    fun addInt(value: Int): MutableArray = apply { items.add(value) }
    fun addDictionary(value: Dictionary?): MutableArray = apply { items.add(value) }
}

/**
 * This stub keeps any value other than a map or list as given, while Couchbase Lite rejects values
 * of unsupported types with an IllegalArgumentException.
 */
@Suppress("UNCHECKED_CAST")
internal fun wrap(value: Any?): Any? = when (value) {
    is Map<*, *> -> MutableDictionary(value as Map<String, Any?>)
    is List<*> -> MutableArray(value)
    else -> value
}

internal fun unwrap(value: Any?): Any? = when (value) {
    is Dictionary -> value.toMap()
    is Array -> value.toList()
    else -> value
}
