/*
 * Connects the "flutter.native/shareWorkout" channel to a ShareWorkoutHandler, which handles
 * incoming "shareWorkout" calls, and can send "onWorkoutShared" back to Dart. A static field keeps
 * the most recent instance so other native code can reach it through getInstance. close detaches
 * the handler and clears that field.
 */
package share

import app.channel.ChannelRouter
import app.model.ActivityType
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import java.io.Closeable

class ShareWorkoutChannel(flutterEngine: FlutterEngine, activity: FlutterFragmentActivity) :
    ChannelRouter(channelName, flutterEngine, HashMap()), Closeable {

    private val handler = ShareWorkoutHandler(activity)

    companion object {
        private const val channelName = "flutter.native/shareWorkout"
        // Each construction overwrites this and close sets it to null, so getInstance returns null
        // before any construction and after close.
        private var instance: ShareWorkoutChannel? = null
        fun getInstance() = instance
    }

    init {
        instance = this
        registerMethod(Method.SHARE_WORKOUT.value, handler)
    }

    override fun close() {
        handler.close()
        instance = null
    }

    /**
     * Sends eventType's rawValue and the destination string to Dart, under the keys "eventType"
     * and "destination".
     */
    fun sendWorkoutShared(eventType: ActivityType, destination: String) {
        val args = hashMapOf<String, Any?>()
        args["eventType"] = eventType.rawValue
        args["destination"] = destination
        invokeDartMethod(Method.ON_WORKOUT_SHARED.value, args)
    }


    /**
     * The string value is the name used on the channel: SHARE_WORKOUT is received from Dart and
     * ON_WORKOUT_SHARED is sent to it.
     */
    private enum class Method(val value: String) {
        SHARE_WORKOUT("shareWorkout"),
        ON_WORKOUT_SHARED("onWorkoutShared")
    }
}
