/*
 * Robolectric test of SimpleMethodHandler's one-call-at-a-time rule: when a new call arrives, a
 * call still waiting for its reply is answered with the ABORT_BY_NEXT_INVOKE error, and the new
 * call sees only its own arguments.
 */
package app.channel

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArgumentMethodHandlerTest {

    @Test
    fun aSecondCallAbortsTheOneStillWaitingAndKeepsItsOwnArguments() {
        val handler = object : SimpleMethodHandler() {
            override fun handleCall() {
                // Only a call whose arguments set reply to true answers, so the first call stays
                // pending.
                if (arguments.getBoolean("reply")) replySuccess(arguments.getString("id"))
            }
        }
        val replies = mutableListOf<String>()
        fun result(call: String) = object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add("$call success $result") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add("$call error $errorCode") }
            override fun notImplemented() { replies.add("$call notImplemented") }
        }
        handler.onMethodCall(MethodCall("first", hashMapOf("id" to "a")), result("first"))
        handler.onMethodCall(MethodCall("second", hashMapOf("id" to "b", "reply" to true)), result("second"))
        // Runs everything queued on the main looper so the replies land before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // The order shows the first call's abort comes before the second call's reply.
        assertEquals(listOf("first error ABORT_BY_NEXT_INVOKE", "second success b"), replies)
    }
}
