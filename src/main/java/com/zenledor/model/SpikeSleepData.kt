package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.SleepResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/**
 * Represents sleep data collected from Google Health Connect.
 * Extends [SpikeData] and includes the list of sleep entries.
 *
 * @property entries The sleep entries, or an empty list if none were given.
 */
@Keep
class SpikeSleepData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String?,
    sources: List<SpikeSource?>?,
    collectedAt: OffsetDateTime?,
    entries: List<SpikeResponseData>?,
) : SpikeData(
    dateFrom = dateFrom,
    dateTo = dateTo,
    endUserId = endUserId,
    sources = sources,
    collectedAt = collectedAt,
) {
    /**
     * A null list becomes an empty list. Because of type erasure, the cast does not check
     * elements, so a wrong element type fails only when an entry is used as SleepResponseData.
     */
    @Suppress("UNCHECKED_CAST")
    val entries: List<SleepResponseData> = entries as List<SleepResponseData>? ?: listOf()
}
