package dartside

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.runsmartproject.calendar.R
import config.ApiConfig
import mobileauth.server.MobileAuthServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The example: a Dart-side console, no test. Run as
 * `mvn -q test -Dtest=DartConsole -Dcalls=<file>`; each line of the file is one JSON call
 * `{"channel": ..., "method": ..., "arguments": {...}}` (a value `{"bytesFromFile": "<path>"}`
 * becomes a ByteArray) or `{"activityResult": <code>}`, which finishes the last started activity
 * with that result code, and `{"page": "<url>"}` has the web view of the last started activity
 * (started now if need be) go to that page. Prints one line per event. The mobile auth server's
 * stand-in runs meanwhile, and ApiConfig's setting points at it.
 */
@RunWith(RobolectricTestRunner::class)
class DartConsole {

    @Test
    fun run() {
        val path = System.getProperty("calls") ?: return println("DartConsole: give -Dcalls=<file>")
        val authServer = MobileAuthServer()
        System.setProperty(ApiConfig.SERVER_SETTING, authServer.baseUrl)
        println("== mobile auth stand-in at ${authServer.baseUrl}")
        standin.AndroidKeyStoreStandIn.install()
        val dart = DartSide()
        val pages = HashMap<Intent, Activity>()
        dart.events.forEach(::println)
        dart.onEvent = ::println
        for (line in File(path).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val json = JSONObject(line)
            if (json.has("activityResult")) {
                println("== activityResult ${json.getInt("activityResult")}")
                dart.finishLastStarted(json.getInt("activityResult"))
                continue
            }
            if (json.has("page")) {
                println("== page ${json.getString("page")}")
                val page = pages.getOrPut(dart.startedIntents.last()) { dart.launchLastStarted() }
                val webView = page.findViewById<WebView>(R.id.web_view)!!
                shadowOf(webView).webViewClient.onPageStarted(webView, json.getString("page"), null)
                shadowOf(webView).webViewClient.onPageFinished(webView, json.getString("page"))
                dart.settle()
                if (page.isFinishing) dart.returnResult(page)
                continue
            }
            val started = dart.startedIntents.size
            val replies = dart.send(json.getString("channel"), json.getString("method"), toValue(json.opt("arguments")))
            dart.settle(3_000) { replies.isNotEmpty() || dart.startedIntents.size > started }
            dart.settle()
        }
        dart.settle()
        authServer.close()
    }

    private fun toValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> if (value.has("bytesFromFile")) File(value.getString("bytesFromFile")).readBytes()
            else value.keys().asSequence().associateWithTo(HashMap()) { toValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { toValue(value.get(it)) }
        else -> value
    }
}
