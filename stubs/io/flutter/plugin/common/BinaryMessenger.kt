// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served here). Nothing is
// encoded: it keeps the call handler of each channel, delivers calls that the Dart side's
// stand-in sends, and hands each call that native code invokes to the Dart side's listener.
package io.flutter.plugin.common

class BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Hears each call that native code makes to Dart, with the channel's name. */
    var dartListener: ((channel: String, call: MethodCall) -> Unit)? = null

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A call from the Dart side; a channel without a handler answers notImplemented, as Flutter does. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    fun invokeOnDart(channel: String, call: MethodCall) {
        dartListener?.invoke(channel, call)
    }
}
