/*
 * Forwards error, warning and debug lines to android.util.Log under the caller's tag; only error
 * can carry a throwable.
 */
package common

import android.util.Log

/**
 * The app's log, written to Android's log.
 */
object AppLog {

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
