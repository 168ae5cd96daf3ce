/*
 * Holds distance results, adding typed entries to the shared SpikeData fields.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.DistanceResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/**
 * The as? cast checks only that entries is a List, because generic types are erased at runtime.
 * Element types are not checked, so a mismatched element shows up only when it is read.
 */
@Keep
public class SpikeDistanceData internal constructor(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String?,
    sources: List<SpikeSource>,
    collectedAt: OffsetDateTime?,
    entries: List<SpikeResponseData>?,
) : SpikeData(
    dateFrom = dateFrom,
    dateTo = dateTo,
    endUserId = endUserId,
    sources = sources,
    collectedAt = collectedAt,
) {
    // Missing entries fall back to an empty list
    @Suppress("UNCHECKED_CAST")
    public val entries: List<DistanceResponseData> = (entries as? List<DistanceResponseData>) ?: emptyList()
}
