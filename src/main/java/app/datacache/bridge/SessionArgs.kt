/*
 * Builds an AuthSession from method-channel arguments, reading eight named values.
 */
package app.datacache.bridge

import app.channel.MethodArguments
import app.channel.getString
import app.model.AuthSession
import java.util.Date

/**
 * This only delegates to buildSession.
 */
internal fun MethodArguments.parseSession(): AuthSession = buildSession()

/**
 * When getDate gives null for "expires", the session's expiry is set to the current moment.
 */
private fun MethodArguments.buildSession(): AuthSession = AuthSession(
    userDocId = getString("userDocId"),
    userEmail = getString("userEmail"),
    sessionToken = getString("sessionToken"),
    cookieName = getString("cookieName"),
    sessionId = getString("sessionId"),
    expires = getDate("expires") ?: Date(),
    couchbaseHost = getString("couchbaseHost"),
    syncVersion = getString("syncVersion")
)
