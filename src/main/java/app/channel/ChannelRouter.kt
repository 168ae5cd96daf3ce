/*
 * Wraps one named MethodChannel on the engine's binary messenger and passes each incoming call, by
 * method name, to a registered MethodHandler, answering notImplemented when none matches. Handlers
 * can be added after construction, and invokeDartMethod sends a call to Dart without waiting for a
 * reply.
 */
package app.channel

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

open class ChannelRouter(
    name: String,
    flutterEngine: FlutterEngine,
    methodMap: Map<String, MethodHandler>
) {

    private val channel: MethodChannel = MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        name
    )

    private val methodHandlers: MutableMap<String, MethodHandler> = methodMap.toMutableMap()

    init {
        installCallHandler()
    }

    // Route all method invocations to appropriate method call handler.
    private fun installCallHandler() {
        channel.setMethodCallHandler { call, result ->
            when {
                !methodHandlers.containsKey(call.method) -> result.notImplemented()
                else -> methodHandlers[call.method]?.onMethodCall(call, result) ?: result.notImplemented()
            }
        }
    }

    // Register new method invocation.
    fun registerMethod(name: String, method: MethodHandler) {
        // Replaces any handler already registered under the same name.
        methodHandlers[name] = method
    }

    // Invoke method on the dart side
    fun invokeDartMethod(method: String, arguments: Any?) {
        channel.invokeMethod(method, arguments)
    }
}
