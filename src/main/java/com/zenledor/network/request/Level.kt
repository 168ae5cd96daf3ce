/*
 * Holds a level string for a startTime–endTime span, all three kept as unparsed strings.
 */
package com.zenledor.network.request

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class Level(
    @Json(name = "startTime") val startTime: String = "",
    @Json(name = "endTime") val endTime: String = "",
    @Json(name = "level") val level: String = "",
)
