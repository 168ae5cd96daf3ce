// Stand-in for the mobile auth server (the web site's token service, which can't be had here). It
// listens on loopback only. `POST /v1/mobileAuthToken` with `Authorization: VDOT <sessionId>`
// answers `{"Token": ...}`, a token computed from that session; a request without a session is
// refused (401). Point `config.ApiConfig` at it through `ApiConfig.SERVER_SETTING` = [baseUrl].
package mobileauth.server

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class MobileAuthServer : Closeable {

    private val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/v1/mobileAuthToken") { exchange ->
            exchange.use {
                val auth = it.requestHeaders.getFirst("Authorization").orEmpty()
                val sessionId = if (auth.startsWith("VDOT ")) auth.substring(5).trim() else ""
                val (status, body) = when {
                    it.requestMethod != "POST" -> 405 to """{"error":"POST only"}"""
                    sessionId.isEmpty() -> 401 to """{"error":"no session"}"""
                    else -> 200 to """{"Token":"${tokenFor(sessionId)}"}"""
                }
                val bytes = body.toByteArray()
                it.responseHeaders.set("Content-Type", "application/json")
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
    }

    /** The token this server gives for [sessionId]: an HMAC of the session under its own key. */
    fun tokenFor(sessionId: String): String =
        Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(sessionId.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)

    override fun close() = server.stop(0)
}
