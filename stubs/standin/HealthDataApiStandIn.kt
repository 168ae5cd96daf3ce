/*
 * Every request goes through handle, which serves one request at a time and adds it to requests
 * before any check, so rejected calls are listed too. An accepted key's count grows on every call,
 * even one that ends in 404. End users exist only for the life of the server object, so transform
 * and notify answer 404 until a sessions call creates the user. Replies copy the request's date
 * fields back, and notify gives the body's length in characters as payload_size.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Collections
import java.util.UUID

/**
 * Stands in for the health data API (app.sync.ApiService) on loopback: `sessions` creates or finds
 * the end user of a customer user id, `data/transform` turns the raw data sent into processed
 * entries (copies its single values, gives avg/min/max of "values", seconds per sleep level, the
 * lap count and the duration from start to end), and `data/notify` answers the webhook job for the
 * data sent. A key outside [acceptedKeys] gets 401, a key past [requestsPerKey] requests gets 429.
 * Point the SDK at it with the setting `healthsync.baseUrl` = [baseUrl].
 */
class HealthDataApiStandIn(
    private val acceptedKeys: Set<String>,
    private val requestsPerKey: Int = Int.MAX_VALUE,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val endUsers = mutableMapOf<String, String>()
    private val requestCounts = mutableMapOf<String, Int>()

    /** "method path" of each request received, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val baseUrl get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    override fun close() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += "${exchange.requestMethod} ${URLDecoder.decode(path, "UTF-8")}"
        val key = exchange.requestHeaders.getFirst("x-spike-auth").orEmpty()
        val body = exchange.requestBody.readBytes().decodeToString()
        val route = Regex("/v2/end-users/([^/]+)/(sessions|data/transform|data/notify)").matchEntire(path)
        val (status, reply) = when {
            key !in acceptedKeys -> 401 to JSONObject().put("error", "unknown key")
            requestCounts.merge(key, 1, Int::plus)!! > requestsPerKey -> 429 to JSONObject().put("error", "too many requests")
            route == null -> 404 to JSONObject().put("error", "no route $path")
            else -> answer(URLDecoder.decode(route.groupValues[1], "UTF-8"), route.groupValues[2], JSONObject(body), body.length)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(id: String, call: String, request: JSONObject, size: Int): Pair<Int, JSONObject> {
        if (call == "sessions") {
            val customerUserId = id.removePrefix("customer_user_id=")
            val created = customerUserId !in endUsers
            val endUserId = endUsers.getOrPut(customerUserId) { UUID.randomUUID().toString() }
            return 200 to JSONObject().put("end_user_id", endUserId).put("end_user_session_id", UUID.randomUUID().toString())
                .put("end_user_created", created)
        }
        if (id !in endUsers.values) return 404 to JSONObject().put("error", "unknown end user $id")
        val reply = JSONObject().put("date_from", request.getString("end_user_source_date_time_start"))
            .put("date_to", request.getString("end_user_source_date_time_end"))
            .put("collected_at", request.getString("date_range_requested_start"))
        if (call == "data/notify") {
            return 200 to reply.put("notification_id", UUID.randomUUID().toString()).put("payload_size", size)
                .put("callback_url", request.optString("user_id")).put("submitted_at", request.getString("date_range_expected_start"))
        }
        val data = request.getJSONArray("data")
        val entries = JSONArray((0 until data.length()).map { entry(data.getJSONObject(it), request.getString("data_type")) })
        return 200 to reply.put("end_user_id", id).put("entries", entries)
            .put("sources", JSONArray().put(JSONObject().put("provider_slug", "health_connect")))
    }

    private fun entry(item: JSONObject, dataType: String): JSONObject {
        val entry = JSONObject().put("data_type", dataType)
        for (key in item.keys()) {
            val value = item.get(key)
            when {
                key == "type" || key == "timezone_offset" -> Unit
                key == "values" -> {
                    val values = (0 until (value as JSONArray).length()).map { value.optJSONObject(it)?.getDouble("value") ?: value.getDouble(it) }
                    if (values.isNotEmpty()) entry.put("avg", values.average()).put("min", values.min()).put("max", values.max())
                }
                key == "levels" -> entry.put("stages", JSONObject((0 until (value as JSONArray).length()).map { value.getJSONObject(it) }
                    .groupBy { it.getString("level") }.mapValues { (_, levels) -> levels.sumOf { seconds(it.getString("startTime"), it.getString("endTime")) } }))
                key == "laps" -> entry.put("laps", (value as JSONArray).length())
                value is JSONObject -> entry.put(key, (value.optJSONObject("stats") ?: value).opt("avg"))
                value !is JSONArray -> entry.put(key, value)
            }
        }
        if (item.has("start_time")) entry.put("duration", seconds(item.getString("start_time"), item.getString("end_time")))
        return entry
    }

    private fun seconds(start: String, end: String) = Duration.between(OffsetDateTime.parse(start), OffsetDateTime.parse(end)).seconds
}
