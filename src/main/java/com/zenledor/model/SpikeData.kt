package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/**
 * What every extraction returns; each subclass adds its typed entries.
 */
@Keep
abstract class SpikeData(
    val dateFrom: OffsetDateTime?,
    val dateTo: OffsetDateTime?,
    val endUserId: String?,
    val sources: List<SpikeSource?>?,
    val collectedAt: OffsetDateTime?,
)
