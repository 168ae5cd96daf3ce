/*
 * Same avg and count shape as HeightStats, kept as its own type.
 */
package com.zenledor.network.request

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class MuscleMassStats(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "count") val count: Int? = null,
)
