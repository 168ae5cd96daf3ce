/*
 * Typed read access to the arguments of one Flutter method call. Each getter looks the key up in
 * the call. When the call is null or the key is absent, the non-nullable getters return their
 * default and the others return null. Dates arrive as strings and are parsed by DateConverter, and
 * getTypedList turns each map in a list into a NameValue. The extension functions below always use
 * the built-in defaults.
 */
package app.channel

import app.model.NameValue
import app.model.NameValueMapper
import app.util.DateConverter
import io.flutter.plugin.common.MethodCall
import java.util.Date

open class MethodArguments(private val call: MethodCall?) {
    fun bool(key: String, defaultValue: Boolean = false): Boolean {
        return call?.argument<Boolean>(key) ?: defaultValue
    }

    fun getBytes(key: String): ByteArray? {
        return call?.argument<ByteArray>(key)
    }

    fun getDate(key: String): Date? {
        return call?.argument<String>(key)?.let { DateConverter.convert(it) }
    }

    fun double(key: String, defaultValue: Double = 0.0): Double {
        return call?.argument<Double>(key) ?: defaultValue
    }

    fun int(key: String, defaultValue: Int = 0): Int {
        return call?.argument<Int>(key) ?: defaultValue
    }

    fun <T> getList(key: String): List<T>? {
        return call?.argument<List<T>>(key)
    }

    fun getMap(key: String): Map<String, Any>? {
        return call?.argument<Map<String, Any>>(key)
    }

    fun getTypedList(key: String): List<NameValue>? {
        // An absent list gives null, while an empty list gives an empty list.
        return getList<Map<String, Any>>(key)?.map { NameValueMapper.fromMap(it) }
    }

    fun getNullableDouble(key: String): Double? {
        return call?.argument<Double>(key)
    }

    fun getNullableString(key: String): String? {
        return call?.argument<String>(key)
    }

    fun string(key: String, defaultValue: String = ""): String {
        return call?.argument<String>(key) ?: defaultValue
    }

    companion object
}

fun MethodArguments.getString(key: String): String = string(key)

fun MethodArguments.getInt(key: String): Int = int(key)

fun MethodArguments.getDouble(key: String): Double = double(key)

fun MethodArguments.getBoolean(key: String): Boolean = bool(key)
