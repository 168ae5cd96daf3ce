package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import com.zenledor.network.response.StepsResponseData
import java.time.OffsetDateTime

/**
 * Represents the steps data received from the Spike API.
 *
 * This class wraps the standard [SpikeData] structure but casts the `entries` list
 * specifically to [StepsResponseData].
 *
 * @property entries Step records, or an empty list if none were returned.
 */
@Keep
class SpikeStepsData internal constructor(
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
    collectedAt = collectedAt
) {

    /**
     * Step records, or empty list if none are available.
     */
    val entries: List<StepsResponseData> = (entries ?: emptyList()) as List<StepsResponseData>
}
