/*
 * Gets a token from the API and turns it into a web mobileAuth URL that carries the user id, the
 * token and an encoded redirect url. requestToken passes a JSON handler to sendRequest.
 * sendRequest builds a fresh Volley queue and a TokenRequest, which adds version, Accept and
 * optional Authorization headers. A reply without a usable Token, a Volley error or a caught Error
 * is reported to the callback as MobileAuthError.UNKNOWN. Otherwise the callback gets the URL.
 */
package mobileauth

import app.sync.mapping.LogTag

import app.core.AppContextHolder
import common.AppLog
import common.DataResult

import config.ApiConfig

import org.json.JSONObject

import com.android.volley.Request
import com.android.volley.Response

import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

class MobileAuthClient : TokenSource {

    override fun requestToken(
        url: String,
        userId: Int,
        sessionId: String,
        callback: (DataResult<String, MobileAuthError>) -> Unit
    ) {
        // Turns the raw JSON result into the URL result and passes failures through unchanged.
        val handleResult = { result: DataResult<JSONObject, MobileAuthError> ->
            result.fold(
                { json ->
                    if (json.has("Token")) {
                        // A Token that is present but empty counts as a failure, the same as a
                        // missing one.
                        if (json.getString("Token").isEmpty()) {
                            callback(DataResult.failure(MobileAuthError.UNKNOWN))
                            return@fold
                        }
                    } else {
                        callback(DataResult.failure(MobileAuthError.UNKNOWN))
                        return@fold
                    }
                    val token = json.getString("Token")
                    // Only the redirect url is encoded. The token and userId go into the query as
                    // they are.
                    val redirectUrl = LogTag.urlEncode(url)
                    // With userId 42 and token "abc" this gives "<web
                    // base>/mobileAuth?userId=42&token=abc&redirect_url=" followed by the encoded
                    // url.
                    val authUrl =
                        "${ApiConfig.webBaseUrl()}/mobileAuth?userId=$userId&token=$token&redirect_url=$redirectUrl"
                    callback(DataResult.success(authUrl))
                },
                { callback(DataResult.failure(it)) }
            )
        }
        // Sent as a POST with no body, because TokenRequest passes null as the JSON request.
        sendRequest(
            path = "v1/mobileAuthToken",
            method = Request.Method.POST,
            sessionId = sessionId,
            callback = handleResult
        )
    }


    /**
     * Runs one request on a dedicated queue and delivers either the response JSON or UNKNOWN to
     * the callback.
     */
    private fun sendRequest(
        path: String,
        method: Int,
        sessionId: String,
        callback: (DataResult<JSONObject, MobileAuthError>) -> Unit
    ) {
        try {
            // Each call creates its own request queue, stopped once the answer arrives.
            val requestQueue = Volley.newRequestQueue(AppContextHolder.getContext())
            val requestPath = ApiConfig.apiBaseUrl() + path
            // Each listener stops the queue before calling back, so the per-call queue does not
            // outlive its one request.
            val successListener = Response.Listener<JSONObject> { response ->
                requestQueue.stop()
                callback(DataResult.success(response))
            }
            val errorListener = Response.ErrorListener { error ->
                requestQueue.stop()
                // Every Volley error, whether network, timeout or HTTP status, collapses to
                // UNKNOWN. Only the log keeps the detail.
                AppLog.error(LogTag.tagOf(this), "Response Error", error)
                callback(DataResult.failure(MobileAuthError.UNKNOWN))
            }
            val tokenRequest = TokenRequest(
                method = method,
                path = requestPath,
                sessionId = sessionId,
                successListener = successListener,
                errorListener = errorListener
            )
            requestQueue.add(tokenRequest)
        } catch (e: Error) {
            AppLog.error(LogTag.tagOf(this), "Response Error", e)
            callback(DataResult.failure(MobileAuthError.UNKNOWN))
        }
    }

    private class TokenRequest(
        method: Int,
        path: String,
        private val sessionId: String,
        successListener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(
        method,
        path,
        null, successListener, errorListener
    ) {
        /**
         * Rebuilt on every call, so the headers always reflect the current app version.
         */
        override fun getHeaders(): Map<String, String> {
            val headers = mutableMapOf<String, String>()
            headers["X-Vdot-App-Version"] =
                "android-${ApiConfig.appVersion()}"
            headers["Accept"] = "application/json"
            // With an empty sessionId the request goes out without an Authorization header.
            if (sessionId.isNotEmpty()) {
                headers["Authorization"] = "VDOT $sessionId"
            }

            return headers
        }
    }
}
