/*
 * Holds oxygen saturation results returned by the API: the SpikeData fields plus a typed list of
 * entries.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.OxygenSaturationResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/**
 * Class for SpikeOxygenSaturationData API response
 *
 * @property entries - oxygen saturation data entries
 */
@Keep
class SpikeOxygenSaturationData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String,
    sources: List<SpikeSource>,
    collectedAt: OffsetDateTime?,
    entries: List<SpikeResponseData>?
) : SpikeData(dateFrom, dateTo, endUserId, sources, collectedAt) {

    /**
     * Narrows the SpikeResponseData list to OxygenSaturationResponseData without checking its
     * elements, and turns null into an empty list. A different subtype fails only when an element
     * is read as OxygenSaturationResponseData.
     */
    @Suppress("UNCHECKED_CAST")
    val entries: List<OxygenSaturationResponseData> = (entries as List<OxygenSaturationResponseData>?) ?: listOf()
}
