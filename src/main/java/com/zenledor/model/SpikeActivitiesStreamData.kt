/*
 * Holds the reply to an activity stream query: the shared date range, user, sources and collection
 * time go to SpikeData, and the entry list is kept here with a narrower type.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.ActivitiesStreamResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

@Keep
public class SpikeActivitiesStreamData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String?,
    sources: List<SpikeSource>?,
    collectedAt: OffsetDateTime?,
    entries: List<SpikeResponseData>?,
) : SpikeData(dateFrom, dateTo, endUserId, sources, collectedAt) {
    /**
     * A null entries argument becomes an empty list, and a non-null list is used as it is, typed
     * as activity stream entries.
     */
    val entries: List<ActivitiesStreamResponseData> = entries.orEmpty() as List<ActivitiesStreamResponseData>
}
