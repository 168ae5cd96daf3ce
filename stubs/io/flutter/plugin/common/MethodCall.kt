// Stand-in for Flutter's MethodCall (the Flutter embedding is not served here): a method name and
// its arguments as Flutter's codec gives them (Int, Long, Double, String, Boolean, ByteArray,
// ArrayList, HashMap).
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
