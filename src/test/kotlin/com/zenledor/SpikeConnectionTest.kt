/*
 * Checks SpikeConnection against HealthConnectStandIn for records and HealthDataApiStandIn for the
 * server, which accepts only the key "token". setUp prepares the keystore, makes
 * HealthConnectManager's client factory return healthConnect and points the healthsync.baseUrl
 * property at api; tearDown closes api and clears the property. A connection is created with
 * runBlocking, then extractData reads one data type over from to to, and extractAndPostData
 * returns the posting job. The second test walks through the errors, from bad creation arguments
 * to a closed connection and a throttled server.
 */
package com.zenledor

import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_DEEP
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_LIGHT
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.*
import app.healthconnect.HealthConnectManager
import com.zenledor.model.SpikeData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AndroidKeyStoreStandIn
import standin.HealthConnectStandIn
import standin.HealthDataApiStandIn
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class SpikeConnectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val healthConnect = HealthConnectStandIn()
    private val api = HealthDataApiStandIn(setOf("token"))
    private val day = LocalDate.of(2024, 3, 4)
    private val from = day.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime()
    /**
     * from is midnight of day in the system zone and to is 23:00 of that day; every extraction
     * uses this range.
     */
    private val to = from.withHour(23)
    private val meta = Metadata.manualEntry()

    /**
     * Hours count from midnight of day and may be negative: at(-1) is 23:00 the day before and
     * at(8, 10) is 08:10.
     */
    private fun at(hour: Int, minute: Int = 0) = from.withHour(0).plusHours(hour.toLong()).plusMinutes(minute.toLong()).toInstant()

    /**
     * The defaults give a valid connection, so each error case changes just one argument.
     */
    private fun connect(callbackUrl: String? = "https://example.org/hook", token: String = "token", user: String = "user-1") =
        runBlocking { SpikeConnection.createConnection(context, "app", token, user, callbackUrl, SpikeEnvironment.DEV) }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        HealthConnectManager.clientFactory = { healthConnect }
        System.setProperty("healthsync.baseUrl", api.baseUrl)
    }

    @After
    fun tearDown() {
        api.close()
        System.clearProperty("healthsync.baseUrl")
    }

    @Test
    fun extractsAndPostsEachDataType() {
        healthConnect.records += listOf(
            StepsRecord(at(8), null, at(9), null, 1200, meta),
            HeartRateRecord(at(8), null, at(9), null, listOf(HeartRateRecord.Sample(at(8, 10), 60), HeartRateRecord.Sample(at(8, 20), 80)), meta),
            HeartRateVariabilityRmssdRecord(at(8), null, 40.0, meta),
            // Single-day sleep reads 15:00 the day before to 15:00: the first session counts, the second not.
            SleepSessionRecord(at(-1), null, at(7), null, meta, stages = listOf(
                SleepSessionRecord.Stage(at(-1), at(3), STAGE_TYPE_DEEP), SleepSessionRecord.Stage(at(3), at(7), STAGE_TYPE_LIGHT))),
            SleepSessionRecord(at(-12), null, at(-11), null, meta),
            RespiratoryRateRecord(at(8), null, 14.0, meta),
            ActiveCaloriesBurnedRecord(at(8), null, at(9), null, Energy.kilocalories(150.0), meta),
            TotalCaloriesBurnedRecord(at(8), null, at(9), null, Energy.kilocalories(400.0), meta),
            DistanceRecord(at(8), null, at(9), null, Length.meters(2500.0), meta),
            BloodGlucoseRecord(at(8), null, meta, BloodGlucose.millimolesPerLiter(5.5), 0, 0, 0),
            OxygenSaturationRecord(at(8), null, Percentage(97.0), meta),
            HeightRecord(at(8), null, Length.meters(1.8), meta),
            LeanBodyMassRecord(at(8), null, Mass.kilograms(60.0), meta),
            ExerciseSessionRecord(at(8), null, at(9), null, meta, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
                laps = listOf(ExerciseLap(at(8), at(8, 30))), exerciseRoute = null),
        )
        // HealthConnectManager is built here only to list every permission it needs, and all are
        // granted before connecting.
        healthConnect.granted += HealthConnectManager(context, null).getAllPermissions()
        val connection = connect()
        // Worked values: heart rate average (60 + 80) / 2 = 70; sleep runs at(-1) to at(7), 8 h =
        // 28800 s, split into 4 h deep and 4 h light; the run lasts 3600 s with one lap; the
        // summary joins the steps and the HRV.
        val expected = mapOf(
            SpikeDataTypes.STEPS to "steps=1200",
            SpikeDataTypes.HEART_RATE to "avg=70.0, min=60.0, max=80.0, hrv=40.0",
            SpikeDataTypes.SLEEP to "duration=28800, stages={deep=14400, light=14400}",
            SpikeDataTypes.BREATHING to "avg=14.0, min=14.0, max=14.0",
            SpikeDataTypes.CALORIES to "active=150.0, total=400.0",
            SpikeDataTypes.DISTANCE to "distance=2500.0",
            SpikeDataTypes.GLUCOSE to "avg=5.5, min=5.5, max=5.5",
            SpikeDataTypes.OXYGEN_SATURATION to "avg=97.0, min=97.0, max=97.0",
            SpikeDataTypes.BODY to "height=1.8, muscleMass=60.0",
            SpikeDataTypes.ACTIVITIES_SUMMARY to "steps=1200, hrv=40.0",
            SpikeDataTypes.ACTIVITIES_STREAM to "exerciseType=${ExerciseSessionRecord.EXERCISE_TYPE_RUNNING}, duration=3600, laps=1",
        )
        for ((type, fields) in expected) runBlocking {
            val data: SpikeData = connection.extractData(type, from, to)
            // The entries are read through a getEntries getter by reflection, as the declared type
            // is SpikeData; each type must yield exactly one.
            val entries = data.javaClass.getMethod("getEntries").invoke(data) as List<*>
            assertEquals(type.javaClass.simpleName, 1, entries.size)
            // The check matches text from the entry's toString, so it relies on that name=value
            // format.
            assertTrue("$type: $entries", entries.single().toString().contains(fields))
            assertEquals(from, data.dateFrom)
            // The same range is then posted; the job carries the type, the callback URL given at
            // creation and the range's end.
            val job = connection.extractAndPostData(type, from, to)
            assertEquals(type, job.dataType)
            assertEquals("https://example.org/hook", job.callbackUrl)
            assertEquals(to, job.dateTo)
        }
    }

    @Test
    fun connectionErrors() {
        // Creation itself fails, for a callback URL that is not a URL and for a token api does not
        // accept.
        assertThrows(SpikeExceptions.SpikeInvalidCallbackUrlException::class.java) { connect(callbackUrl = "not a url") }
        assertThrows(SpikeExceptions.SpikeInvalidCredentialsException::class.java) { connect(token = "wrong") }

        // A null callback URL is allowed at creation but makes posting fail.
        val connection = connect(callbackUrl = null)
        assertThrows(SpikeExceptions.SpikeInvalidCallbackUrlException::class.java) {
            runBlocking { connection.extractAndPostData(SpikeDataTypes.STEPS, from, to) }
        }
        // No permission granted: the read is refused.
        assertThrows(SpikeExceptions.SpikePermissionsNotGrantedException::class.java) {
            // JUnit makes a fresh test instance, and so a fresh healthConnect, per test, so the
            // grants made in the other test do not carry over.
            runBlocking { connection.extractData(SpikeDataTypes.STEPS, from, to) }
        }
        // The cached state is reused: no second session request.
        val requests = api.requests.size
        assertEquals(connection.getSpikeUserId(), connect(callbackUrl = null).getSpikeUserId())
        assertEquals(requests, api.requests.size)

        connection.close()
        assertThrows(SpikeExceptions.SpikeConnectionIsClosedException::class.java) {
            runBlocking { connection.extractData(SpikeDataTypes.STEPS, from, to) }
        }

        // A new user is connected to a server allowing one request per key, and the extraction's
        // call is the one answered "Too many requests"; use closes that server afterwards.
        HealthDataApiStandIn(setOf("token"), requestsPerKey = 1).use { limited ->
            System.setProperty("healthsync.baseUrl", limited.baseUrl)
            val throttled = connect(user = "user-2")
            // Permissions are granted first, so the failure comes from the server and not from
            // Health Connect.
            healthConnect.granted += HealthConnectManager(context, null).getAllPermissions()
            val e = assertThrows(SpikeExceptions.SpikeServerException::class.java) {
                runBlocking { throttled.extractData(SpikeDataTypes.STEPS, from, to) }
            }
            assertEquals("Too many requests", e.message)
        }
    }
}
