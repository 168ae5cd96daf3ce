/*
 * Data classes for the processed entries of a transform reply, one per kind of health data, all
 * implementing the memberless SpikeResponseData interface. Because the interface declares nothing,
 * the subclass an entry becomes is decided by the Moshi setup that reads the data_type label, and
 * callers tell entries apart by checking their type. Dates and times stay as the server's strings,
 * and nullable fields are the measures that may be absent from an entry. Every class carries
 * @Keep, so shrinking keeps it and the property names the mapping relies on.
 */
package com.zenledor.network.response

import androidx.annotation.Keep
import com.squareup.moshi.Json

/**
 * One processed entry; the "data_type" label picks the subclass.
 */
@Keep
interface SpikeResponseData

/**
 * start_time and end_time stay strings; exercise_type is an integer passed through unchanged.
 */
@Keep
data class ActivitiesStreamResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "exercise_type") val exerciseType: Int,
    @Json(name = "duration") val duration: Long,
    @Json(name = "laps") val laps: Int,
) : SpikeResponseData

/**
 * steps is required, while hrv may be missing.
 */
@Keep
data class ActivitySummaryResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "steps") val steps: Long,
    @Json(name = "hrv") val hrv: Double?,
) : SpikeResponseData

/**
 * Both measures are optional; only date is required.
 */
@Keep
data class BodyResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "height") val height: Double?,
    @Json(name = "muscle_mass") val muscleMass: Double?,
) : SpikeResponseData

/**
 * avg, min and max may each be null independently of the others.
 */
@Keep
data class BreathingResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "avg") val avg: Double?,
    @Json(name = "min") val min: Double?,
    @Json(name = "max") val max: Double?,
) : SpikeResponseData

/**
 * Both active and total are required, non-null Doubles.
 */
@Keep
data class CaloriesResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "active") val active: Double,
    @Json(name = "total") val total: Double,
) : SpikeResponseData

@Keep
data class DistanceResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "distance") val distance: Double,
) : SpikeResponseData

@Keep
data class GlucoseResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "avg") val avg: Double?,
    @Json(name = "min") val min: Double?,
    @Json(name = "max") val max: Double?,
) : SpikeResponseData

/**
 * The same avg, min and max shape as the other readings, plus an optional hrv.
 */
@Keep
data class HeartRateResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "avg") val avg: Double?,
    @Json(name = "min") val min: Double?,
    @Json(name = "max") val max: Double?,
    @Json(name = "hrv") val hrv: Double?,
) : SpikeResponseData

@Keep
data class OxygenSaturationResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "avg") val avg: Double?,
    @Json(name = "min") val min: Double?,
    @Json(name = "max") val max: Double?,
) : SpikeResponseData

/**
 * stages maps each label the server sends to a Long value; an empty map is a valid entry.
 */
@Keep
data class SleepResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "duration") val duration: Long,
    @Json(name = "stages") val stages: Map<String, Long>,
) : SpikeResponseData

/**
 * Only the date and a Long step count, both required.
 */
@Keep
data class StepsResponseData(
    @Json(name = "date") val date: String,
    @Json(name = "steps") val steps: Long,
) : SpikeResponseData
