/*
 * Adds JSON accept and content-type headers, plus the key header, to every outgoing request.
 */
package app.sync

import okhttp3.Interceptor
import okhttp3.Response

internal class AuthInterceptor(private val key: String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // A null key is sent as an empty header value.
        val request = originalRequest.newBuilder()
            .addHeader("accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("x-spike-auth", key ?: "").build()
        return chain.proceed(request = request)
    }
}
