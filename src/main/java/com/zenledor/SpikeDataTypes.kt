package com.zenledor

import androidx.annotation.Keep
import com.zenledor.model.*

/**
 * One instance per data type; the SDK compares data types with these instances.
 */
@Keep
object SpikeDataTypes {
    val ACTIVITIES_STREAM = SpikeActivitiesStreamDataType()
    val ACTIVITIES_SUMMARY = SpikeActivitiesSummaryDataType()
    val BODY = SpikeBodyDataType()
    val BREATHING = SpikeBreathingDataType()
    val CALORIES = SpikeCaloriesDataType()
    val DISTANCE = SpikeDistanceDataType()
    val GLUCOSE = SpikeGlucoseDataType()
    val HEART_RATE = SpikeHeartRateDataType()
    val OXYGEN_SATURATION = SpikeOxygenSaturationDataType()
    val SLEEP = SpikeSleepDataType()
    val STEPS = SpikeStepsDataType()
}
