package dartside

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.runsmartproject.calendar.R
import config.ApiConfig
import mobileauth.server.MobileAuthServer
import android.net.Uri
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The example: a Dart-side console, no test. Run as
 * `mvn -q test -Dtest=DartConsole -Dcalls=<file>`; each line of the file is one JSON call
 * `{"channel": ..., "method": ..., "arguments": {...}}` (a value `{"bytesFromFile": "<path>"}`
 * becomes a ByteArray) or `{"activityResult": <code>}`, which finishes the last started activity
 * with that result code. `{"page": "<url>"}` has the web view of the last started screen go to that
 * page; `{"click": "<view id>"}` clicks a view of the last started screen and writes the image each
 * share it starts carries under target/ (the screen runs for real on first use);
 * `{"choose": "<package>/<class>"}` picks that app in the last share chooser. Prints one line per
 * event. Graphics are native, so rendered images hold real pixels. The mobile auth server's
 * stand-in runs meanwhile, and ApiConfig's setting points at it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DartConsole {

    @Test
    fun run() {
        val path = System.getProperty("calls") ?: return println("DartConsole: give -Dcalls=<file>")
        val authServer = MobileAuthServer()
        System.setProperty(ApiConfig.SERVER_SETTING, authServer.baseUrl)
        println("== mobile auth stand-in at ${authServer.baseUrl}")
        standin.AndroidKeyStoreStandIn.install()
        val dart = DartSide()
        val screens = HashMap<Intent, Activity>()
        val screen = { screens.getOrPut(dart.startedIntents.last()) { dart.launchLastStarted() } }
        dart.events.forEach(::println)
        dart.onEvent = ::println
        for (line in File(path).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val json = JSONObject(line)
            when {
                json.has("activityResult") -> {
                    println("== activityResult ${json.getInt("activityResult")}")
                    dart.finishLastStarted(json.getInt("activityResult"))
                }
                json.has("page") -> {
                    println("== page ${json.getString("page")}")
                    val page = screen()
                    val webView = page.findViewById<WebView>(R.id.web_view)!!
                    shadowOf(webView).webViewClient.onPageStarted(webView, json.getString("page"), null)
                    shadowOf(webView).webViewClient.onPageFinished(webView, json.getString("page"))
                    dart.settle()
                    if (page.isFinishing) dart.returnResult(page)
                }
                json.has("click") -> {
                    val activity = screen()
                    println("== click ${json.getString("click")}")
                    val started = dart.startedIntents.size
                    activity.findViewById<View>(activity.resources.getIdentifier(json.getString("click"), "id", activity.packageName))!!.performClick()
                    dart.settle()
                    dart.startedIntents.drop(started).forEach { writeSharedImage(activity, it) }
                }
                json.has("choose") -> {
                    println("== choose ${json.getString("choose")}")
                    dart.choose(json.getString("choose"))
                }
                else -> {
                    val started = dart.startedIntents.size
                    val replies = dart.send(json.getString("channel"), json.getString("method"), toValue(json.opt("arguments")))
                    dart.settle(3_000) { replies.isNotEmpty() || dart.startedIntents.size > started }
                }
            }
        }
        dart.settle()
        authServer.close()
    }

    private fun writeSharedImage(activity: Activity, started: Intent) {
        val uri = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return
        val file = File("target/dartconsole/${uri.lastPathSegment}").apply { parentFile!!.mkdirs() }
        activity.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        println("== wrote ${file.path} (the shared image)")
    }

    private fun toValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> if (value.has("bytesFromFile")) File(value.getString("bytesFromFile")).readBytes()
            else value.keys().asSequence().associateWithTo(HashMap()) { toValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { toValue(value.get(it)) }
        else -> value
    }
}
