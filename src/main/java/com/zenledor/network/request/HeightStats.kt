/*
 * Holds JSON avg and count; either stays null when its key is missing.
 */
package com.zenledor.network.request

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class HeightStats(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "count") val count: Int? = null,
)
