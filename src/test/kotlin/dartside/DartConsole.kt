package dartside

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The example: a Dart-side console, no test. Run as
 * `mvn -q test -Dtest=DartConsole -Dcalls=<file>`; each line of the file is one JSON call
 * `{"channel": ..., "method": ..., "arguments": {...}}` (a value `{"bytesFromFile": "<path>"}`
 * becomes a ByteArray) or `{"activityResult": <code>}`, which finishes the last started activity
 * with that result code. `{"click": "<view id>"}` clicks a view of the last started screen (run for
 * real on first use) and writes the image each share it starts carries under target/;
 * `{"choose": "<package>/<class>"}` picks that app in the last share chooser. Prints one line per
 * event. Graphics are native, so rendered images hold real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DartConsole {

    private var screen: Activity? = null

    @Test
    fun run() {
        val path = System.getProperty("calls") ?: return println("DartConsole: give -Dcalls=<file>")
        val dart = DartSide()
        dart.events.forEach(::println)
        dart.onEvent = ::println
        for (line in File(path).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val json = JSONObject(line)
            if (json.has("activityResult")) {
                println("== activityResult ${json.getInt("activityResult")}")
                dart.finishLastStarted(json.getInt("activityResult"))
                continue
            }
            if (json.has("click")) {
                val activity = screen ?: dart.launchLastStarted().also { screen = it }
                println("== click ${json.getString("click")}")
                val started = dart.startedIntents.size
                activity.findViewById<View>(activity.resources.getIdentifier(json.getString("click"), "id", activity.packageName))!!.performClick()
                dart.settle()
                dart.startedIntents.drop(started).forEach { writeSharedImage(activity, it) }
                continue
            }
            if (json.has("choose")) {
                println("== choose ${json.getString("choose")}")
                dart.choose(json.getString("choose"))
                continue
            }
            dart.send(json.getString("channel"), json.getString("method"), toValue(json.opt("arguments")))
            dart.settle()
        }
        dart.settle()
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
