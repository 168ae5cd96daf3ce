/*
 * Maps each raw health data category to the lowercase name string that travels with it to the sync
 * API.
 */
package com.zenledor

import androidx.annotation.Keep

@Keep
internal enum class SpikeRawDataType(val typeName: String) {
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
