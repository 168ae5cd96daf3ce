/*
 * Builds a NameValue from a map, using an empty string when a key is absent or its value is not a
 * String.
 */
package app.model

object NameValueMapper {

    fun fromMap(dictionary: Map<String, Any>): NameValue {
        val name = dictionary["name"] as? String ?: ""
        val value = dictionary["value"] as? String ?: ""
        return NameValue(name = name, value = value)
    }
}
