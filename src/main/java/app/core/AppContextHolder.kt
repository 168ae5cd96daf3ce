package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Holds the context that activities attach, and posts work to the main thread.
 */
@SuppressLint("StaticFieldLeak")
object AppContextHolder {

    private var context: Context? = null

    /**
     * Keeps [context]; an earlier one is replaced only when [replace] is true.
     */
    fun attach(context: Context, replace: Boolean) {
        if (replace || this.context == null) {
            this.context = context
        }
    }

    fun getContext(): Context = context ?: throw IllegalStateException("No context attached")

    /**
     * Always posted to the main looper, also when called on the main thread.
     */
    fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
