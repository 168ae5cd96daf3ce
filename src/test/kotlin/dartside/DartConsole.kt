package dartside

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import app.healthconnect.HealthConnectManager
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
import standin.HealthConnectStandIn
import standin.HealthDataApiStandIn
import java.io.File
import java.time.Instant

/**
 * The example: a Dart-side console, no test. Run as
 * `mvn -q test -Dtest=DartConsole -Dcalls=<file>`; each line of the file is one JSON call
 * `{"channel": ..., "method": ..., "arguments": {...}}` (a value `{"bytesFromFile": "<path>"}`
 * becomes a ByteArray) or `{"activityResult": <code>}`, which finishes the last started activity
 * with that result code. `{"page": "<url>"}` has the web view of the last started screen go to that
 * page; `{"click": "<view id>"}` clicks a view of the last started screen and writes the image each
 * share it starts carries under target/ (the screen runs for real on first use);
 * `{"choose": "<package>/<class>"}` picks that app in the last share chooser;
 * `{"permissionResult": true|false}` grants (also in the Health Connect stand-in) or denies all of
 * the last permission request. Prints one line per event. Graphics are native, so rendered images
 * hold real pixels.
 * The mobile auth server's and the health data API's stand-ins run meanwhile, the settings point
 * at them, and the Health Connect stand-in serves [sampleRecords].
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
        val healthApi = HealthDataApiStandIn(setOf(HEALTH_API_KEY))
        System.setProperty("healthsync.baseUrl", healthApi.baseUrl)
        println("== health data API stand-in at ${healthApi.baseUrl}")
        val healthConnect = HealthConnectStandIn(sampleRecords())
        HealthConnectManager.clientFactory = { healthConnect }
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
                json.has("permissionResult") -> {
                    val asked = dart.answerPermissions(json.getBoolean("permissionResult"))
                    if (json.getBoolean("permissionResult")) healthConnect.granted += asked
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
        healthApi.close()
    }

    /** The Health Connect stand-in's records: 1200 steps and heart rate 60 and 80, 2024-03-04 08:00-09:00 UTC. */
    private fun sampleRecords() = Instant.parse("2024-03-04T08:00:00Z").let { start ->
        mutableListOf<Record>(
            StepsRecord(start, null, start.plusSeconds(3600), null, 1200, Metadata.manualEntry()),
            HeartRateRecord(start, null, start.plusSeconds(3600), null,
                listOf(HeartRateRecord.Sample(start.plusSeconds(600), 60), HeartRateRecord.Sample(start.plusSeconds(1200), 80)), Metadata.manualEntry()),
        )
    }

    companion object {
        /** The only key the health data API stand-in accepts in the example. */
        const val HEALTH_API_KEY = "example-key"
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
