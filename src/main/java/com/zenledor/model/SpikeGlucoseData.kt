/*
 * Holds glucose results from the sync server, passing the shared fields to SpikeData and keeping
 * the entries typed as glucose readings.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.GlucoseResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

@Keep
class SpikeGlucoseData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String,
    sources: List<SpikeSource>,
    collectedAt: OffsetDateTime?,
    entries: List<SpikeResponseData>?
) : SpikeData(dateFrom, dateTo, endUserId, sources, collectedAt) {

    /**
     * A null entries list becomes an empty list, so readers never get null; a non-null list is
     * cast, not copied.
     */
    val entries: List<GlucoseResponseData> = entries as List<GlucoseResponseData>? ?: emptyList()
}
