/*
 * Each read method loops over its time ranges and calls the private read() once per record type
 * per range. It then reduces those records to sums, averages or lists in the raw-data models.
 * read() follows page tokens to the end and turns a SecurityException into
 * SpikePermissionsNotGrantedException. The date and offset of each item come from its range's
 * start, in the system time zone. clientFactory is read once, on the first use of client, so any
 * replacement must be set before that.
 */
package app.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.*
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.zenledor.SpikeExceptions
import com.zenledor.network.request.*
import model.TimeRange
import obvotia.HealthLogger
import timeutil.averageHrvValue
import timeutil.formatOffsetDateTime
import timeutil.sumMaxDaySteps
import java.time.Instant
import java.time.ZoneId
import kotlin.reflect.KClass
import com.zenledor.network.request.OxygenSaturationRecord as OxygenSaturationValue
import androidx.health.connect.client.records.OxygenSaturationRecord as OxygenSaturationRecord

/**
 * Reads the Health Connect records of each data type for the given days or range and turns them
 * into the raw-data models the sync API takes. The client is built on first use.
 */
internal class HealthConnectManager(private val context: Context, internal val logger: HealthLogger?) {
    /**
     * The lazy delegate reads clientFactory only once, on first access; later changes to the
     * factory do not affect this instance.
     */
    private val client by lazy { clientFactory(context) }

    fun getHealthConnectClient(): HealthConnectClient = client

    /**
     * Asks the permission controller on every call; nothing is cached.
     */
    suspend fun getGrantedPermissions(): Set<String> = client.permissionController.getGrantedPermissions()

    /**
     * An empty set gives true, since containsAll of nothing holds.
     */
    suspend fun hasAllPermissions(permissions: Set<String>) = getGrantedPermissions().containsAll(permissions)

    /** Heart rate. */
    fun getHeartRatePermissions() = readPermissions(HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class)

    /** Sleep. */
    fun getSleepPermissions() = readPermissions(SleepSessionRecord::class)

    /** Body. */
    fun getBodyPermissions() = readPermissions(HeightRecord::class, LeanBodyMassRecord::class)

    /** Activities summary. */
    fun getActivitiesSummaryPermissions() = readPermissions(StepsRecord::class, HeartRateVariabilityRmssdRecord::class)

    /** Every record type the SDK reads; asked for the activities stream. */
    fun getAllPermissions() = getHeartRatePermissions() + getSleepPermissions() + getBodyPermissions() +
        getActivitiesSummaryPermissions() + readPermissions(
            ExerciseSessionRecord::class, RespiratoryRateRecord::class, ActiveCaloriesBurnedRecord::class,
            TotalCaloriesBurnedRecord::class, DistanceRecord::class, BloodGlucoseRecord::class,
            OxygenSaturationRecord::class,
        )

    /**
     * flatMap gives one item per exercise session, not per day, so a day without sessions adds
     * nothing. Laps are whole seconds from the session start; for example, a start of 10:00:00 and
     * a lap ending at 10:05:30 give 330.
     */
    suspend fun readActivitiesStream(days: List<TimeRange>) = days.flatMap { day ->
        read(ExerciseSessionRecord::class, day).map { session ->
            ActivitiesStreamRawData(
                day.date(), day.offset(), session.startTime.format(), session.endTime.format(), session.exerciseType,
                session.laps.map { Lap(secondsFrom(session.startTime, it.startTime), secondsFrom(session.startTime, it.endTime)) },
            )
        }
    }

    /**
     * One item per day, days without data included. Steps and HRV come from two separate reads of
     * the same range.
     */
    suspend fun readSummaries(days: List<TimeRange>) = days.map { day ->
        ActivitiesSummaryRawData(
            day.date(), day.offset(), read(StepsRecord::class, day).sumMaxDaySteps(),
            read(HeartRateVariabilityRmssdRecord::class, day).averageHrvValue(),
        )
    }

    suspend fun readBodyRawData(days: List<TimeRange>) = days.map { day ->
        val heights = read(HeightRecord::class, day).map { HeightValue(it.time.format(), it.height.inMeters) }
        val masses = read(LeanBodyMassRecord::class, day).map { MuscleMassValue(it.time.format(), it.mass.inKilograms) }
        // The stats average only non-null values: with no readings the average is null and the
        // count is 0.
        BodyRawData(
            day.date(), day.offset(), HeightStats(heights.mapNotNull { it.value }.averageOrNull(), heights.size), heights,
            MuscleMass(MuscleMassStats(masses.mapNotNull { it.value }.averageOrNull(), masses.size), masses),
        )
    }

    /**
     * One rate per record, in the order read() returned them.
     */
    suspend fun readBreathing(days: List<TimeRange>) = days.map { day ->
        BreathingRawData(day.date(), day.offset(), read(RespiratoryRateRecord::class, day).map { it.rate })
    }

    /**
     * sumOf over no records is 0.0, so a day without data reports zero calories rather than null.
     */
    suspend fun readCalories(days: List<TimeRange>) = days.map { day ->
        CaloriesRawData(
            day.date(), day.offset(),
            read(ActiveCaloriesBurnedRecord::class, day).sumOf { it.energy.inKilocalories },
            read(TotalCaloriesBurnedRecord::class, day).sumOf { it.energy.inKilocalories },
        )
    }

    suspend fun readDistanceData(days: List<TimeRange>) = days.map { day ->
        DistanceRawData(day.date(), day.offset(), read(DistanceRecord::class, day).sumOf { it.distance.inMeters })
    }

    suspend fun readGlucose(days: List<TimeRange>) = days.map { day ->
        GlucoseRawData(day.date(), day.offset(), read(BloodGlucoseRecord::class, day).map { it.level.inMillimolesPerLiter })
    }

    /**
     * The samples of all heart-rate records of the day are flattened into one list of beats per
     * minute.
     */
    suspend fun readHeartDays(days: List<TimeRange>) = days.map { day ->
        HeartRateRawData(
            day.date(), day.offset(), read(HeartRateRecord::class, day).flatMap { it.samples }.map { it.beatsPerMinute },
            read(HeartRateVariabilityRmssdRecord::class, day).averageHrvValue(),
        )
    }

    suspend fun readOxygenSaturation(timeRanges: List<TimeRange>) = timeRanges.map { day ->
        val values = read(OxygenSaturationRecord::class, day).map {
            OxygenSaturationValue(it.time.format(), it.time.format(), it.percentage.value)
        }
        // The average, min and max are all taken from this list; each is null when the day has no
        // readings.
        val percentages = values.mapNotNull { it.value }
        OxygenSaturationRawData(
            day.date(), day.offset(),
            OxygenSaturationSummary(percentages.averageOrNull(), percentages.minOrNull(), percentages.maxOrNull()), values,
        )
    }

    /** One item per session that starts in the range. */
    suspend fun readSleepSessions(timeRange: TimeRange) = read(SleepSessionRecord::class, timeRange).map { session ->
        val day = TimeRange(session.startTime, session.endTime)
        // The date and offset come from the session's own start, through a range built from the
        // session itself.
        SleepRawData(
            day.date(), day.offset(), session.startTime.format(), session.endTime.format(),
            session.stages.map {
                // Stage codes missing from the library's map become "unknown".
                Level(it.startTime.format(), it.endTime.format(), SleepSessionRecord.STAGE_TYPE_INT_TO_STRING_MAP[it.stage] ?: "unknown")
            },
        )
    }

    suspend fun readSteps(days: List<TimeRange>) = days.map { day ->
        StepsRawData(day.date(), day.offset(), read(StepsRecord::class, day).sumMaxDaySteps())
    }

    /** Reads every page; a permission the user has not granted ends the read. */
    private suspend fun <T : Record> read(type: KClass<T>, range: TimeRange): List<T> {
        val records = mutableListOf<T>()
        // A null token asks for the first page.
        var pageToken: String? = null
        try {
            // The loop runs at least once; a null or empty token ends it.
            do {
                val response = client.readRecords(
                    ReadRecordsRequest(type, TimeRangeFilter.between(range.start, range.end), pageToken = pageToken)
                )
                // Pages are appended in the order they arrive.
                records += response.records
                pageToken = response.pageToken
            } while (!pageToken.isNullOrEmpty())
        } catch (e: SecurityException) {
            logger?.logError("Reading ${type.simpleName} is not permitted: ${e.message}")
            // The SDK's exception is a singleton object, so the SecurityException is not attached
            // as its cause; only the log line keeps its message.
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
        // With a null logger nothing is logged, here or above.
        logger?.logDebug("Read ${records.size} ${type.simpleName} records")
        return records
    }

    /**
     * Returns a Set, so permissions shared by several groups appear once in getAllPermissions;
     * HRV, for example, is in both the heart-rate and activities-summary groups.
     */
    private fun readPermissions(vararg types: KClass<out Record>) = types.map { HealthPermission.getReadPermission(it) }.toSet()

    /**
     * The local date of the range start in the device's current zone, as yyyy-MM-dd.
     */
    private fun TimeRange.date() = start.atZone(ZoneId.systemDefault()).toLocalDate().toString()

    /**
     * The zone's offset at that instant, such as "+02:00", or "Z" for UTC.
     */
    private fun TimeRange.offset() = start.atZone(ZoneId.systemDefault()).offset.toString()

    private fun Instant.format() = formatOffsetDateTime(null)

    /**
     * Each instant is floored to whole epoch seconds before subtracting; the result is negative
     * when time precedes start.
     */
    private fun secondsFrom(start: Instant, time: Instant) = (time.epochSecond - start.epochSecond).toInt()

    /**
     * Returns null rather than NaN, since average() of an empty list returns NaN.
     */
    private fun List<Double>.averageOrNull() = if (isEmpty()) null else average()

    /**
     * clientFactory is shared by every instance, so a replacement must be in place before any
     * manager first touches its client.
     */
    companion object {
        /**
         * Where the client comes from. A run without the Health Connect device service puts a
         * stand-in client here before the first read.
         */
        var clientFactory: (Context) -> HealthConnectClient = { HealthConnectClient.getOrCreate(it) }
    }
}
