/*
 * Holds a submitted upload job as built by postData: notification id, callback target, payload
 * size, producing data type and parsed date range and timestamps.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass
import java.time.OffsetDateTime

@JsonClass(generateAdapter = true)
@Keep
data class SpikeWebhookJob(
    val notificationId: String,
    val dataType: SpikeDataType<out SpikeData>,
    val payloadSize: Long,
    val callbackUrl: String,
    val dateFrom: OffsetDateTime,
    val dateTo: OffsetDateTime,
    val collectedAt: OffsetDateTime,
    val submittedAt: OffsetDateTime,
)
