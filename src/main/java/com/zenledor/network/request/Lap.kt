/*
 * Nullable integer startTime and endTime, unlike the string times in Level; Moshi generates its
 * adapter.
 */
package com.zenledor.network.request

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class Lap(
    @Json(name = "startTime") val startTime: Int? = null,
    @Json(name = "endTime") val endTime: Int? = null
)
