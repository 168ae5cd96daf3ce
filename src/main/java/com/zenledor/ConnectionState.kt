package com.zenledor

/**
 * What a connection keeps, stored as JSON under its cache key.
 */
internal data class ConnectionState(
    val authToken: String,
    val accountId: String,
    val applicationId: String,
    val endUserId: String,
    val sessionId: String,
    val endUserCreated: Boolean,
    val callbackUrl: String,
)
