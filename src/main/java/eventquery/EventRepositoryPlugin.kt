/*
 * Registers a method-channel router on the Flutter engine that sends "startQuery" calls to
 * StartQueryHandler and "executeQuery" calls to ExecuteQueryHandler.
 */
package eventquery

import app.channel.ChannelRouter
import io.flutter.embedding.engine.FlutterEngine

class EventRepositoryPlugin(
    flutterEngine: FlutterEngine,
) : ChannelRouter(
    name = "flutter.native/eventRepository",
    flutterEngine = flutterEngine,
    methodMap =
        mapOf(
            QueryMethod.START_QUERY.rawValue to StartQueryHandler(),
            QueryMethod.EXECUTE_QUERY.rawValue to ExecuteQueryHandler(),
        ),
) {
    /**
     * Each rawValue must match the method name the Dart side sends.
     */
    enum class QueryMethod(val rawValue: String) {
        START_QUERY("startQuery"),
        EXECUTE_QUERY("executeQuery"),
    }

    companion object
}
