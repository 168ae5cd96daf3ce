package app.sync.mapping

import android.app.Activity
import android.view.View
import java.net.URLEncoder
import java.security.MessageDigest

object LogTag {

    /**
     * The simple class name, cut to the 23 characters that Android allows for a log tag.
     */
    fun tagOf(any: Any): String = any.javaClass.simpleName.take(23)

    /**
     * Finds the view on first use, after the activity has set its content.
     */
    fun <T : View> bindView(activity: Activity, id: Int): Lazy<T> =
        lazy(LazyThreadSafetyMode.NONE) { activity.findViewById<T>(id)!! }

    fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")
}

fun Any.tagOf(): String = LogTag.tagOf(this)

/**
 * The SHA-256 digest of the UTF-8 bytes, as lower-case hex.
 */
fun String.hash(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
