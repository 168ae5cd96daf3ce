/*
 * Asynchronous token request that reports a String or a MobileAuthError to the callback.
 */
package mobileauth

import common.DataResult

interface TokenSource {
    fun requestToken(
        url: String,
        userId: Int,
        sessionId: String,
        callback: (DataResult<String, MobileAuthError>) -> Unit
    )
}
