package standin

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.lang.reflect.Proxy
import java.time.Instant

/**
 * Stands in for the Health Connect device service: a HealthConnectClient that serves the records a
 * test or the example put into [records], a page at a time, and grants just the permissions in
 * [granted]. Reading a type whose read permission is not granted throws SecurityException, as
 * Health Connect does. Members the project never calls throw UnsupportedOperationException.
 * A run hands it to the SDK with `HealthConnectManager.clientFactory = { standIn }`.
 */
class HealthConnectStandIn(
    val records: MutableList<Record> = mutableListOf(),
    val granted: MutableSet<String> = mutableSetOf(),
) : HealthConnectClient by unsupported(HealthConnectClient::class.java) {

    override val permissionController: PermissionController = object : PermissionController by
        unsupported(PermissionController::class.java) {
        override suspend fun getGrantedPermissions() = granted.toSet()
        override suspend fun revokeAllPermissions() = granted.clear()
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val permission = HealthPermission.getReadPermission(request.recordType)
        if (permission !in granted) throw SecurityException("Caller doesn't have $permission")
        val matching = records.filter { request.recordType.isInstance(it) && it.time() in request.timeRangeFilter } as List<T>
        val first = request.pageToken?.toInt() ?: 0
        val next = first + request.pageSize
        return ReadRecordsResponse(matching.drop(first).take(request.pageSize), if (next < matching.size) "$next" else null)
    }

    /** The start of an interval record, the time of an instantaneous one. */
    private fun Record.time() =
        (runCatching { javaClass.getMethod("getStartTime") }.getOrNull() ?: javaClass.getMethod("getTime")).invoke(this) as Instant

    private operator fun TimeRangeFilter.contains(time: Instant) =
        (startTime == null || time >= startTime) && (endTime == null || time < endTime)
}

@Suppress("UNCHECKED_CAST")
private fun <T> unsupported(type: Class<T>) = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
    throw UnsupportedOperationException("${type.simpleName}.${method.name}")
} as T
