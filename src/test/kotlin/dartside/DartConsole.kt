package dartside

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The example: a Dart-side console, no test. Run as
 * `mvn -q test -Dtest=DartConsole -Dcalls=<file>`; each line of the file is one JSON call
 * `{"channel": ..., "method": ..., "arguments": {...}}` (a value `{"bytesFromFile": "<path>"}`
 * becomes a ByteArray) or `{"activityResult": <code>}`, which finishes the last started activity
 * with that result code. Prints one line per event.
 */
@RunWith(RobolectricTestRunner::class)
class DartConsole {

    @Test
    fun run() {
        val path = System.getProperty("calls") ?: return println("DartConsole: give -Dcalls=<file>")
        standin.AndroidKeyStoreStandIn.install()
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
            dart.send(json.getString("channel"), json.getString("method"), toValue(json.opt("arguments")))
            dart.settle()
        }
        dart.settle()
    }

    private fun toValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> if (value.has("bytesFromFile")) File(value.getString("bytesFromFile")).readBytes()
            else value.keys().asSequence().associateWithTo(HashMap()) { toValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { toValue(value.get(it)) }
        else -> value
    }
}
