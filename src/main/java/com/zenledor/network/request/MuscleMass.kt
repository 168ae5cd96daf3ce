/*
 * Groups MuscleMassStats with a list of MuscleMassValue readings; defaults give empty stats and
 * list.
 */
package com.zenledor.network.request

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class MuscleMass(
    @Json(name = "stats") val stats: MuscleMassStats = MuscleMassStats(),
    @Json(name = "values") val values: List<MuscleMassValue> = emptyList()
)
