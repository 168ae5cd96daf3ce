package dartside

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Looper
import com.cydalia.cydalia_workouts.activities.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The Dart side as tests and the console see it: starts MainActivity, sends calls through the
 * Flutter stand-in's messenger and records replies, calls that native code makes to Dart, and
 * activities started.
 */
class DartSide {

    sealed class Reply {
        data class Success(val value: Any?) : Reply()
        data class Error(val code: String, val message: String?) : Reply()
        object NotImplemented : Reply()
    }

    data class DartCall(val channel: String, val method: String, val arguments: Any?)

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    val dartCalls = mutableListOf<DartCall>()
    val startedIntents = mutableListOf<Intent>()
    /** Every event in the order it happened, as the console prints it. */
    val events = mutableListOf<String>()
    var onEvent: (String) -> Unit = {}

    init {
        controller.setup()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.dartListener = { channel, call ->
            dartCalls.add(DartCall(channel, call.method, call.arguments))
            event("<= $channel.${call.method} ${format(call.arguments)}")
        }
    }

    private fun event(line: String) {
        events.add(line)
        onEvent(line)
    }

    /** Sends a call without waiting; the reply arrives in [events] and in the returned list. */
    fun send(channel: String, method: String, arguments: Any? = null): MutableList<Reply> {
        val replies = mutableListOf<Reply>()
        event("-> $channel.$method ${format(arguments)}")
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = reply(Reply.Success(result), "<- success ${format(result)}")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply(Reply.Error(errorCode, errorMessage), "<- error $errorCode $errorMessage")
            override fun notImplemented() = reply(Reply.NotImplemented, "<- notImplemented")
            private fun reply(reply: Reply, line: String) {
                replies.add(reply)
                event(line)
            }
        }
        activity.flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(channel, method, arguments, result)
        return replies
    }

    /** Sends a call and waits for its reply. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMillis: Long = 10_000): Reply {
        val replies = send(channel, method, arguments)
        settle(timeoutMillis) { replies.isNotEmpty() }
        return replies.firstOrNull() ?: throw AssertionError("No reply to $channel.$method")
    }

    /**
     * Runs the main looper and lets background work finish: until [done] holds (a reply from a
     * server may take a while), or else until nothing has happened for a while; at most [timeoutMillis].
     */
    fun settle(timeoutMillis: Long = 10_000, done: (() -> Boolean)? = null) {
        val end = System.currentTimeMillis() + timeoutMillis
        var quietRounds = 0
        while (System.currentTimeMillis() < end && (done != null || quietRounds < 10)) {
            val before = events.size
            shadowOf(Looper.getMainLooper()).idle()
            collectStartedActivities()
            if (done?.invoke() == true) return
            quietRounds = if (events.size == before && shadowOf(Looper.getMainLooper()).isIdle) quietRounds + 1 else 0
            Thread.sleep(30)
        }
    }

    private fun collectStartedActivities() {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return
            startedIntents.add(intent)
            event("=> started ${intent.component?.className ?: intent.action} ${intent.dataString?.let { "$it " } ?: ""}${format(intent.extras?.let { b -> b.keySet().sorted().associateWith { b.get(it) } })}")
        }
    }

    /** Hands [resultCode] back to MainActivity for the last started activity, as if it finished. */
    fun finishLastStarted(resultCode: Int, data: Intent? = null) {
        val intent = startedIntents.lastOrNull() ?: throw AssertionError("No activity was started")
        shadowOf(activity).receiveResult(intent, resultCode, data)
        settle()
    }

    /** Hands the result that [launched] finished with back to MainActivity. */
    fun returnResult(launched: Activity) = finishLastStarted(shadowOf(launched).resultCode, shadowOf(launched).resultIntent)

    /**
     * Answers MainActivity's last permission request as the system's permission screen does, granting
     * all it asked for or none; returns what it asked.
     */
    fun answerPermissions(grant: Boolean): List<String> {
        val request = startedIntents.lastOrNull { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            ?: throw AssertionError("No permission was requested")
        val asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        event("=> permissions ${if (grant) "granted" else "denied"} ${format(asked)}")
        val results = IntArray(asked.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        settle()
        return asked.toList()
    }

    /** Runs the last started activity for real, from its intent, as the system would. */
    fun launchLastStarted(): Activity {
        val intent = startedIntents.lastOrNull() ?: throw AssertionError("No activity was started")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { settle() }
    }

    /** Picks [component] (`package/class`) in the last share chooser, as the user would. */
    fun choose(component: String) {
        val chooser = startedIntents.last { it.action == Intent.ACTION_CHOOSER }
        chooser.getParcelableExtra<IntentSender>(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)!!.sendIntent(activity, 0,
            Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.unflattenFromString(component)), null, null)
        settle()
    }

    companion object {
        fun format(value: Any?): String = when (value) {
            null -> "null"
            is ByteArray -> "<${value.size} bytes>"
            is String -> "\"$value\""
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${format(it.value)}" }
            is Iterable<*> -> value.joinToString(", ", "[", "]") { format(it) }
            is Array<*> -> value.joinToString(", ", "[", "]") { format(it) }
            else -> value.toString()
        }

        val RESULT_OK = Activity.RESULT_OK
    }
}
