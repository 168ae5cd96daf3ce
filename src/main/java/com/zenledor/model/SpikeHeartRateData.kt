/*
 * Holds heart rate results returned by the API: the shared SpikeData fields plus a typed list of
 * heart rate entries.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.HeartRateResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/**
 * Class for SpikeHeartRateData API response
 *
 * @property entries - heart rate data entries
 */
@Keep
class SpikeHeartRateData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String,
    sources: List<SpikeSource>,
    collectedAt: OffsetDateTime?,
    entries: List<Any>?
) : SpikeData(dateFrom, dateTo, endUserId, sources, collectedAt) {
    /**
     * A null list becomes an empty one. The cast is unchecked, so the element types are not
     * verified when the object is built.
     */
    @Suppress("UNCHECKED_CAST")
    val entries: List<HeartRateResponseData> = (entries as List<HeartRateResponseData>?) ?: listOf()
}
