/*
 * Same shape as HeightValue: capitalised Time key plus a nullable value.
 */
package com.zenledor.network.request

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class MuscleMassValue(
    @Json(name = "Time") val time: String = "",
    @Json(name = "value") val value: Double? = null,
)
