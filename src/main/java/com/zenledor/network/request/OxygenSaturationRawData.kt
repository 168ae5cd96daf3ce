/*
 * Oxygen-saturation payload with date, offset string, summary and records, exposed as
 * RawHealthData with a fixed type tag.
 */
package com.zenledor.network.request

import androidx.annotation.Keep
import com.zenledor.SpikeRawDataType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * values defaults to one blank record, not an empty list, so a value-less construction holds one
 * entry.
 */
@JsonClass(generateAdapter = true)
@Keep
internal data class OxygenSaturationRawData(
    @Json(name = "date") val date: String = "",
    @Json(name = "timezone_offset") val timeZoneOffset: String = "",
    @Json(name = "summary") val summary: OxygenSaturationSummary = OxygenSaturationSummary(),
    @Json(name = "values") val values: List<OxygenSaturationRecord> = listOf(OxygenSaturationRecord())
) : RawHealthData {
    override val type: SpikeRawDataType = SpikeRawDataType.OXYGEN_SATURATION
}
