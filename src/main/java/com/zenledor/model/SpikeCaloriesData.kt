/*
 * Holds a calories response: the shared range, user id, sources and collection time go to
 * SpikeData, and entries are typed as calories entries.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.CaloriesResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

@Keep
class SpikeCaloriesData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String?,
    sources: List<SpikeSource>?,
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
     * A null entries argument yields an empty list, so readers of this property never see null.
     */
    val entries: List<CaloriesResponseData> = (entries as? List<CaloriesResponseData>) ?: listOf()
}
