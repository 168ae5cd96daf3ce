/*
 * Holds a session's user, token, cookie, expiry and host values; data-class equality compares all
 * eight fields.
 */
package app.model

import java.util.Date

data class AuthSession(
    val userDocId: String,
    val userEmail: String,
    val sessionToken: String,
    val cookieName: String,
    val sessionId: String,
    val expires: Date,
    val couchbaseHost: String,
    val syncVersion: String
)
