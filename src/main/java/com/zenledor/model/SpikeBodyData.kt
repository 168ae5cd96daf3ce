package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.BodyResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/** [SpikeBodyData] represents a list of [BodyResponseData] which is returned by the server as a respond to body data requests */
@Keep
class SpikeBodyData(dateFrom: OffsetDateTime?, dateTo: OffsetDateTime?, endUserId: String?, sources: List<SpikeSource>?, collectedAt: OffsetDateTime?, entries: List<SpikeResponseData>?):
    SpikeData(dateFrom, dateTo, endUserId, sources, collectedAt) {
        /**
         * A null entries list becomes an empty list. The cast is unchecked because of generic
         * erasure, so an element of another type fails only when it is read as BodyResponseData.
         */
        val entries: List<BodyResponseData> = (entries as List<BodyResponseData>?) ?: listOf()
}
