package com.zenledor

import androidx.annotation.Keep

/**
 * The "data_type" label of each processed entry the API returns.
 */
@Keep
internal enum class SpikeProcessedDataType(val typeName: String) {
    ACTIVITIES_STREAM("activities_stream"),
    ACTIVITIES_SUMMARY("activities_summary"),
    BREATHING("breathing"),
    CALORIES("calories"),
    DISTANCE("distance"),
    GLUCOSE("glucose"),
    HEART("heart"),
    OXYGEN_SATURATION("oxygen_saturation"),
    SLEEP("sleep"),
    STEPS("steps"),
    BODY("body")
}
