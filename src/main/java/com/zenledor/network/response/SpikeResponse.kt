/*
 * Moshi-mapped reply bodies of the network calls: one naming the end user and their session, the
 * transform reply whose entries hold SpikeResponseData items, and the notify reply describing a
 * webhook job. Each @Json name is the wire key, so renaming a Kotlin property leaves the JSON
 * mapping unchanged.
 */
package com.zenledor.network.response

import androidx.annotation.Keep
import com.squareup.moshi.Json

/**
 * Carries the end user's id, the session id and the end_user_created flag, each under its
 * snake_case key.
 */
internal data class SessionsResponse(
    @Json(name = "end_user_id") val endUserId: String,
    @Json(name = "end_user_session_id") val endUserSessionId: String,
    @Json(name = "end_user_created") val endUserCreated: Boolean,
)

/**
 * The transform's reply: the processed entries of the data sent.
 */
internal data class SpikeResponse(
    @Json(name = "date_from") val dateFrom: String,
    @Json(name = "date_to") val dateTo: String,
    @Json(name = "end_user_id") val endUserId: String,
    @Json(name = "sources") val sources: List<SpikeSource>,
    @Json(name = "collected_at") val collectedAt: String,
    @Json(name = "entries") val entries: List<SpikeResponseData>,
)

/**
 * The notify reply: the job that delivers the processed data to the callback URL.
 */
internal data class SpikeWebhookJobResponse(
    @Json(name = "notification_id") val notificationId: String,
    @Json(name = "payload_size") val payloadSize: Long,
    @Json(name = "callback_url") val callbackUrl: String,
    @Json(name = "date_from") val dateFrom: String,
    @Json(name = "date_to") val dateTo: String,
    @Json(name = "collected_at") val collectedAt: String,
    @Json(name = "submitted_at") val submittedAt: String,
)

@Keep
data class SpikeSource(@Json(name = "provider_slug") val providerSlug: String?)
