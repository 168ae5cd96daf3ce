/*
 * Request bodies for the sync API: one data class per data type, with fields named for Moshi
 * through @Json in snake_case. Each class also carries a fixed type. SpikeRequest wraps a list of
 * these items together with its date-range fields.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.zenledor.SpikeRawDataType

/**
 * What the SDK reads from Health Connect, one item per day (per session for sleep and activity
 * streams); sent under the "type" label of each subclass.
 */
internal interface RawHealthData {
    val type: SpikeRawDataType
}

/**
 * Filled by readActivitiesStream, one per exercise session; laps are whole-second offsets from the
 * session start.
 */
internal data class ActivitiesStreamRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "exercise_type") val exerciseType: Int,
    @Json(name = "laps") val laps: List<Lap>,
) : RawHealthData {
    /**
     * Fixed per class, so it never depends on the item's data; the same holds for each class
     * below.
     */
    override val type = SpikeRawDataType.ACTIVITIES_STREAM
}

/**
 * steps is a non-null Long, while hrv is nullable.
 */
internal data class ActivitiesSummaryRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "steps") val steps: Long,
    @Json(name = "hrv") val hrv: Double?,
) : RawHealthData {
    override val type = SpikeRawDataType.ACTIVITIES_SUMMARY
}

/**
 * Carries both the summary stats and the individual readings; an average in the stats is null when
 * there are no readings.
 */
internal data class BodyRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "height") val height: HeightStats,
    @Json(name = "height_values") val heightValues: List<HeightValue>,
    @Json(name = "muscle_mass") val muscleMass: MuscleMass,
) : RawHealthData {
    override val type = SpikeRawDataType.BODY
}

internal data class BreathingRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "values") val values: List<Double>,
) : RawHealthData {
    override val type = SpikeRawDataType.BREATHING
}

/**
 * Both values are kilocalorie sums, and both are 0.0 on a day without records.
 */
internal data class CaloriesRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "active") val active: Double,
    @Json(name = "total") val total: Double,
) : RawHealthData {
    override val type = SpikeRawDataType.CALORIES
}

/**
 * The total distance in meters; 0.0 when the day has no records.
 */
internal data class DistanceRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "distance") val distance: Double,
) : RawHealthData {
    override val type = SpikeRawDataType.DISTANCE
}

/**
 * One reading per record, in millimoles per liter.
 */
internal data class GlucoseRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "values") val values: List<Double>,
) : RawHealthData {
    override val type = SpikeRawDataType.GLUCOSE
}

/**
 * values holds beats per minute from every sample of every heart-rate record of the day.
 */
internal data class HeartRateRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "values") val values: List<Long>,
    @Json(name = "hrv") val hrv: Double?,
) : RawHealthData {
    override val type = SpikeRawDataType.HEART
}

/**
 * One per sleep session; levels holds stage names, with "unknown" for codes the library does not
 * map.
 */
internal data class SleepRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "levels") val levels: List<Level>,
) : RawHealthData {
    override val type = SpikeRawDataType.SLEEP
}

internal data class StepsRawData(
    @Json(name = "date") val date: String,
    @Json(name = "timezone_offset") val timeZoneOffset: String,
    @Json(name = "steps") val steps: Long,
) : RawHealthData {
    override val type = SpikeRawDataType.STEPS
}

/**
 * Every field defaults to null, and HealthConnectManager passes null for each when a day has no
 * readings.
 */
internal data class OxygenSaturationSummary(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "min") val min: Double? = null,
    @Json(name = "max") val max: Double? = null,
)

/**
 * Describes the device and SDK version, under snake_case JSON names.
 */
internal data class SessionsRequest(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "device_model") val deviceModel: String,
    @Json(name = "spike_sdk_version") val spikeSdkVersion: String,
)

/**
 * userId is filled only when posting, with the connection's callback URL.
 */
internal data class SpikeRequest(
    @Json(name = "data") val data: List<RawHealthData>,
    @Json(name = "user_id") val userId: String? = null,
    @Json(name = "data_type") val dataType: String,
    @Json(name = "spike_sdk_version") val spikeSdkVersion: String,
    @Json(name = "date_range_expected_start") val dateRangeExpectedStart: String,
    @Json(name = "end_user_source_date_time_start") val endUserSourceDateTimeStart: String,
    @Json(name = "end_user_source_date_time_end") val endUserSourceDateTimeEnd: String,
    @Json(name = "date_range_requested_start") val dateRangeRequestedStart: String,
)
