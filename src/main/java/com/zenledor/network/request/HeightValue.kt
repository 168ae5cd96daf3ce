/*
 * Reads a Time string and a nullable value; the JSON key Time is capitalised.
 */
package com.zenledor.network.request

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class HeightValue(
    @Json(name = "Time") val time: String = "",
    @Json(name = "value") val value: Double? = null,
)
