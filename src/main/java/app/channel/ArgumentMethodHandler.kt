/*
 * Base for channel handlers that keep one pending Flutter reply at a time. onMethodCall stores the
 * result and builds typed arguments, then runs the subclass's handleCall, which must finish by
 * calling replySuccess or replyError, possibly later. Each reply is posted to the main thread, and
 * the pending state is then cleared, so any further reply is ignored. An exception thrown from
 * handleCall is sent to Crashlytics and answered as UNEXPECTED_ERROR, unless a reply already went
 * out.
 */
package app.channel

import app.core.AppContextHolder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.couchbase.lite.CouchbaseLiteException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.NoSuchAlgorithmException

abstract class ArgumentMethodHandler<TArguments :  MethodArguments>(
    private val argumentsFactory: (MethodCall?) -> TArguments) : MethodHandler {

    private var currentFactory = argumentsFactory
    private var pendingResult: MethodChannel.Result? = null
    private var currentMethod: String = ""
    /**
     * Built from a null call between calls, so lookups return their defaults until a call arrives.
     */
    var arguments = argumentsFactory(null)
        private set

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        beginCall(call, result)
        try {
            handleCall()
        } catch (err: Exception) {
            FirebaseCrashlytics.getInstance().recordException(err)
            replyError("UNEXPECTED_ERROR", "Unexpected error")
        }
    }

    // A new call aborts the one still waiting for its reply.
    private fun beginCall(call: MethodCall, flutterResult: MethodChannel.Result) {
        if (pendingResult != null) {
            replyError("ABORT_BY_NEXT_INVOKE", "Operation was aborted by another action")
        }
        pendingResult = flutterResult
        currentMethod = call.method
        arguments = argumentsFactory(call)
    }

    private fun clearPending() {
        pendingResult = null
        arguments = argumentsFactory(null)
    }

    protected fun replyError(code: String, message: String) {
        pendingResult?.let { result ->
            AppContextHolder.runOnMainThread {
                result.error(code, message, null)
            }
            clearPending()
        }
    }

    fun replySuccess(value: Any?) {
        pendingResult?.let { result ->
            AppContextHolder.runOnMainThread {
                result.success(value)
            }
            clearPending()
        }
    }

    @Throws(CouchbaseLiteException::class, NoSuchAlgorithmException::class)
    abstract fun handleCall()
}
