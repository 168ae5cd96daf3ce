/*
 * Drives HealthConnectPlugin over its method channel from DartSide.
 * HealthConnectManager.clientFactory returns a HealthConnectStandIn whose granted permissions and
 * records the tests set directly, and the healthsync.baseUrl property points at a
 * HealthDataApiStandIn built with the token set {"token"}. Replies are Success values. When a call
 * fails, the reply is a JSON string holding exceptionName and message. Private plugin state (the
 * handler's connections and the launcher) is reached by reflection.
 */
package healthconnect.bridge

import android.content.pm.PackageInfo
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import app.healthconnect.HealthConnectManager
import com.zenledor.SpikeConnection
import com.zenledor.SpikeEnvironment
import dartside.DartSide
import dartside.DartSide.Reply
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn
import standin.HealthConnectStandIn
import standin.HealthDataApiStandIn
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class HealthConnectPluginTest {
    private val healthConnect = HealthConnectStandIn()
    private val api = HealthDataApiStandIn(setOf("token"))
    /**
     * Midnight UTC on 4 March 2024, in epoch millis; adding 86_399_000 gives 23:59:59 of the same
     * day.
     */
    private val day = Instant.parse("2024-03-04T00:00:00Z").toEpochMilli()
    /**
     * The exact permission string the permission request is expected to ask for.
     */
    private val steps = HealthPermission.getReadPermission(StepsRecord::class)
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        // All three are set before DartSide is built, because building it already runs
        // MainActivity's setup.
        AndroidKeyStoreStandIn.install()
        HealthConnectManager.clientFactory = { healthConnect }
        System.setProperty("healthsync.baseUrl", api.baseUrl)
        dart = DartSide()
    }

    @After
    fun tearDown() {
        // Closing the server and clearing the property leave nothing for the next test's setUp to
        // collide with.
        api.close()
        System.clearProperty("healthsync.baseUrl")
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(HealthConnectPlugin.CHANNEL_NAME, method, hashMapOf(*args))

    /**
     * The postback URL travels under the "customerName" key; getPostbackUrl returns it later.
     * Passing null makes a connection that extractAndPostData rejects.
     */
    private fun connect(id: String = "c1", postbackUrl: String? = "https://example.org/hook") = call("createConnection",
        "connectionId" to id, "appId" to "app", "authToken" to "token", "customerEndUserId" to "user-1",
        "hasConnectionLogging" to true, "customerName" to postbackUrl)

    /**
     * Fails with a ClassCastException unless the reply is a Success carrying a String.
     */
    private fun json(reply: Reply) = JSONObject((reply as Reply.Success).value as String)

    /**
     * Name and message are compared as one string, so a mismatch shows both at once.
     */
    private fun assertException(name: String, message: String, reply: Reply) =
        assertEquals("$name: $message", json(reply).let { "${it.getString("exceptionName")}: ${it.getString("message")}" })

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones;
     * any other name throws NoSuchFieldException.
     */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }
    private fun Any.read(name: String) = field(name).get(this)!!

    /**
     * Reads the messenger's private "handlers" map and takes the entry registered under this
     * channel. The !! fails if nothing is registered.
     */
    private fun plugin() = (dart.activity.flutterEngine!!.dartExecutor.binaryMessenger.read("handlers") as Map<*, *>)[HealthConnectPlugin.CHANNEL_NAME]!!

    /** The connection the handler keeps under [id] (private, so read by reflection). */
    private fun connection(id: String) = (plugin().read("handler").read("connections") as Map<*, *>)[id] as SpikeConnection

    @Test
    fun environmentConnectionGettersAndClose() {
        assertEquals(Reply.Success(true), call("setEnvironment", "env" to "DEV"))
        // An unknown environment answers true and keeps DEV.
        assertEquals(Reply.Success(true), call("setEnvironment", "env" to "STAGING"))
        assertEquals(Reply.Success("c1"), connect())
        // The connection picked up DEV even though STAGING was set after it.
        assertEquals(SpikeEnvironment.DEV, connection("c1").zenleDor.environment)

        assertEquals(Reply.Success("app"), call("getAppId", "connectionId" to "c1"))
        assertEquals(Reply.Success("user-1"), call("getCustomerUserId", "connectionId" to "c1"))
        assertEquals(Reply.Success(connection("c1").getSpikeUserId()), call("getSpikeUserId", "connectionId" to "c1"))
        assertEquals(Reply.Success("https://example.org/hook"), call("getPostbackUrl", "connectionId" to "c1"))
        // The log event's arguments are compared as one exact JSON string, so the key order
        // matters too.
        assertTrue(dart.dartCalls.any { it.method == "onLogEvent" &&
            it.arguments == """{"connectionId":"c1","message":"Getting app id","level":"debug"}""" })

        // After close the id is still found, so getAppId fails with the closed exception rather
        // than "Connection not found".
        assertEquals(Reply.Success(true), call("close", "connectionId" to "c1"))
        // A failure inside a call answers its exception as JSON.
        assertException("SpikeConnectionIsClosedException", "Connection is closed", call("getAppId", "connectionId" to "c1"))
    }

    @Test
    fun errorPaths() {
        assertException("SpikeException", "Connection not found", call("getAppId", "connectionId" to "nope"))
        // An unknown id fails before the permissions argument matters.
        assertException("SpikeException", "Connection not found", call("checkPermissionsGranted", "connectionId" to "nope", "permissions" to "steps"))

        connect("plain", postbackUrl = null)
        assertException("SpikeException", "Not a webhook connection",
            call("extractAndPostData", "connectionId" to "plain", "dataType" to "steps"))
        // Nothing has been added to healthConnect.granted yet, so extraction is refused.
        assertException("SpikePermissionsNotGrantedException", "Permissions not granted",
            call("extractData", "connectionId" to "plain", "dataType" to "steps", "fromDateMillis" to day, "toDateMillis" to day + 86_399_000))
        // "nope" is not a known permission name, yet the request is still answered rather than
        // left waiting.
        assertTrue(json(call("requestPermissions", "connectionId" to "plain", "permissions" to "nope"))
            .getString("message").startsWith("UNABLE_TO_START_ACTIVITY"))
        // With no launcher (API 34 and above) the request cannot start, and the call is answered.
        plugin().let { it.field("launcher").set(it, null) }
        assertTrue(json(call("requestPermissions", "connectionId" to "plain", "permissions" to "steps"))
            .getString("message").startsWith("UNABLE_TO_START_ACTIVITY"))
    }

    @Test
    fun availabilityPackageAndSettings() {
        connect()
        // SDK 35 without the framework's healthconnect service.
        assertEquals(Reply.Success("not_supported"), call("getHealthConnectAvailability", "connectionId" to "c1"))

        // isPackageInstalled takes no connectionId; it turns true once ShadowPackageManager knows
        // a package with that name.
        assertEquals(Reply.Success(false), call("isPackageInstalled"))
        shadowOf(dart.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.healthdata" })
        assertEquals(Reply.Success(true), call("isPackageInstalled"))

        assertEquals(Reply.Success(true), call("manageHealthConnect", "connectionId" to "c1"))
        // DartSide gathers started intents while it settles, so the settings intent is already in
        // startedIntents.
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, dart.startedIntents.last().action)
    }

    @Test
    fun permissionsCheckedRequestedAnsweredAndRevoked() {
        connect()
        // Comma-separated names, here with a duplicate; false because nothing is granted yet.
        assertEquals(Reply.Success(false), call("checkPermissionsGranted", "connectionId" to "c1", "permissions" to "steps,steps"))

        val replies = dart.send(HealthConnectPlugin.CHANNEL_NAME, "requestPermissions", hashMapOf("connectionId" to "c1", "permissions" to "steps"))
        dart.settle()
        assertEquals(emptyList<Reply>(), replies)
        // The request asked for the steps read permission exactly once.
        assertEquals(listOf(steps), dart.answerPermissions(true))
        assertEquals(listOf(Reply.Success("result_ok")), replies)
        // The check below is expected to be true only after steps is added to
        // healthConnect.granted.
        healthConnect.granted += steps
        assertEquals(Reply.Success(true), call("checkPermissionsGranted", "connectionId" to "c1", "permissions" to "steps"))

        val denied = dart.send(HealthConnectPlugin.CHANNEL_NAME, "requestPermissions", hashMapOf("connectionId" to "c1", "permissions" to "steps"))
        dart.settle()
        dart.answerPermissions(false)
        // A denied answer turns into the result "result_canceled_user".
        assertEquals(listOf(Reply.Success("result_canceled_user")), denied)

        assertEquals(Reply.Success(true), call("revokeAllPermissions", "connectionId" to "c1"))
        assertEquals(Reply.Success(false), call("checkPermissionsGranted", "connectionId" to "c1", "permissions" to "steps"))
    }

    @Test
    fun extractAndPostGoThroughTheChannel() {
        // 08:00 UTC on the test day. Both records span one hour, with 1200 steps and a single
        // heart-rate sample of 70.
        val start = Instant.ofEpochMilli(day).plusSeconds(8 * 3600)
        healthConnect.records += listOf(
            StepsRecord(start, null, start.plusSeconds(3600), null, 1200, Metadata.manualEntry()),
            HeartRateRecord(start, null, start.plusSeconds(3600), null, listOf(HeartRateRecord.Sample(start, 70)), Metadata.manualEntry()),
        )
        // Every permission the manager lists is granted before connecting, so neither extraction
        // is refused.
        healthConnect.granted += HealthConnectManager(dart.activity, null).getAllPermissions()
        connect()
        // Covers all of 4 March UTC and is spread into each call with *range.
        val range = arrayOf("connectionId" to "c1", "fromDateMillis" to day, "toDateMillis" to day + 86_399_000)

        val data = json(call("extractData", "dataType" to "steps", *range))
        assertEquals(1200, data.getJSONArray("entries").getJSONObject(0).getInt("steps"))
        // The reply describes a posting job: its callbackUrl is the connection's postback URL and
        // its dateFrom falls on the requested day.
        val job = json(call("extractAndPostData", "dataType" to "heart_rate", *range))
        assertEquals("https://example.org/hook", job.getString("callbackUrl"))
        assertTrue(job.getString("dateFrom").startsWith("2024-03-04"))
    }
}
