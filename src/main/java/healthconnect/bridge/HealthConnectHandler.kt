/*
 * Routes Flutter MethodChannel calls to SpikeConnection objects kept in a map under an id chosen
 * by the Dart side. createConnection must succeed for an id before any other per-connection call
 * can find it; otherwise those calls reply with a "Connection not found" JSON error. Outcomes are
 * sent through result.success: a plain value on success, or a Gson-serialized
 * SpikeAndroidExceptionData on failure, so Dart must tell them apart by the payload. Slow
 * operations run as coroutines on the supplied scope, while simple getters answer synchronously on
 * the calling thread. The environment chosen by setEnvironment is read only when a connection is
 * created.
 */
package healthconnect.bridge

import android.app.Activity
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import com.google.gson.GsonBuilder
import com.zenledor.SpikeConnection
import com.zenledor.SpikeEnvironment
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeLogger
import com.zenledor.SpikePackageChecker
import dev.spike.flutter_health_connect.model.SpikeAndroidExceptionData
import dev.spike.flutter_health_connect.model.SpikeLoggingData
import healthconnect.adapters.OffsetDateTimeTypeAdapter
import io.flutter.plugin.common.MethodChannel
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HealthConnectHandler(
    private val scope: CoroutineScope,
    private val channel: MethodChannel,
    private val activity: Activity,
) {
    /**
     * Keyed by the caller's connection id; createConnection with an id already present overwrites
     * the earlier entry.
     */
    private val connections = mutableMapOf<String, SpikeConnection>()
    /**
     * Starts as PROD and is read only inside createConnection, so a change affects only
     * connections created afterwards.
     */
    private var environment: SpikeEnvironment = SpikeEnvironment.PROD

    /**
     * serializeNulls makes null fields appear as JSON null instead of being dropped, and any
     * OffsetDateTime inside a serialized result goes through OffsetDateTimeTypeAdapter rather than
     * Gson's reflective handling.
     */
    private val gson = GsonBuilder().serializeNulls().registerTypeAdapter(OffsetDateTime::class.java, OffsetDateTimeTypeAdapter()).create()

    private fun sendConnectionNotFound(result: MethodChannel.Result) {
        result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", "Connection not found")))
    }

    /**
     * Builds a logger whose callback forwards each message to Dart as an "onLogEvent" JSON payload
     * tagged with this connection id and the level's dartName.
     */
    private fun newLogger(connectionId: String): SpikeLogger {
        return ConnectionLogger(connectionId) { _, level, message ->
            val loggingData = SpikeLoggingData(connectionId, message, level.dartName)

            // MethodChannel.invokeMethod has to run on the Android main thread, and the logger
            // callback may fire from a background thread.
            activity.runOnUiThread {
                // Only ERROR, INFO and DEBUG reach Dart; messages at any other level are dropped.
                when (level) {
                    LogLevel.ERROR, LogLevel.INFO, LogLevel.DEBUG -> channel.invokeMethod("onLogEvent", gson.toJson(loggingData))
                    else -> return@runOnUiThread
                }
            }
        }
    }

    private fun sendNotWebhook(result: MethodChannel.Result) {
        result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", "Not a webhook connection")))
    }

    /**
     * Maps each comma-separated type name to its required permission strings and unions them, so a
     * permission shared by several types is checked once. An empty permissions string still splits
     * into one element, the empty string, which is passed to toSpikeDataType.
     */
    fun checkPermissionsGranted(connectionId: String, permissions: String, result: MethodChannel.Result) {
        val connection = connections[connectionId]
        if (connection == null) {
            sendConnectionNotFound(result)
            return
        }

        scope.launch {
            try {
                val requiredPermissions = permissions.split(",").map { HealthMappers.toSpikeDataType(it) }
                    .fold(mutableSetOf<String>()) { acc, next ->
                        acc.addAll(connection.getRequiredHealthPermissionsMetadata(next))
                        acc
                    }

                val granted = connection.hasHealthPermissionsGranted(requiredPermissions)

                // The success payload is a Boolean, while errors arrive as JSON strings.
                result.success(granted)
            } catch (e: SpikeExceptions) {
                // SpikeExceptions is caught before Throwable so it keeps the name from
                // HealthMappers.exceptionName; anything else is reported as "SpikeException" with
                // toString, which includes the exception class name.
                result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
            } catch (e: Throwable) {
                result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
            }
        }
    }

    /**
     * Replies true once connection.close() returns without throwing.
     */
    fun close(connectionId: String, result: MethodChannel.Result) {
        val connection = connections[connectionId]
        if (connection == null) {
            sendConnectionNotFound(result)
            return
        }

        scope.launch {
            try {
                connection.close()

                result.success(true)
            } catch (e: SpikeExceptions) {
                result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
            } catch (e: Throwable) {
                result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
            }
        }
    }

    /**
     * The lookup is skipped because this call creates the entry, and the whole creation runs
     * inside the coroutine.
     */
    fun createConnection(
        connectionId: String,
        appId: String,
        authToken: String,
        customerEndUserId: String,
        hasConnectionLogging: Boolean,
        customerName: String?,
        result: MethodChannel.Result
    ) {

        scope.launch {
            try {
                // With logging off the connection gets a null logger, so no onLogEvent calls reach
                // Dart for it.
                val logger = if (hasConnectionLogging) newLogger(connectionId) else null

                val connection = SpikeConnection.createConnection(
                    activity.applicationContext,
                    appId,
                    authToken,
                    customerEndUserId,
                    customerName,
                    environment,
                    logger,
                )

                // Stored only after creation succeeds, so a failed attempt leaves any previous
                // entry under this id untouched.
                connections[connectionId] = connection

                // Echoes the caller's id back as the success value.
                result.success(connectionId)
            } catch (e: SpikeExceptions) {
                result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
            } catch (e: Throwable) {
                result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
            }
        }
    }

    /**
     * The annotation only affects Java callers; errors inside the coroutine are caught there, but
     * getPostbackUrl below runs outside any try, so an exception from it reaches this method's
     * caller instead of the result.
     */
    @Throws(SpikeExceptions::class)
    fun extractAndPostData(
        connectionId: String,
        dataType: String,
        fromDateMillis: Long?,
        toDateMillis: Long?,
        result: MethodChannel.Result
    ) {
        val connection = connections[connectionId]
        if (connection == null) {
            sendConnectionNotFound(result)
            return
        }

        // Posting needs a webhook connection, identified by a non-blank postbackUrl. Other
        // connections get a "Not a webhook connection" error without the data type being parsed.
        if (connection.getPostbackUrl().isNullOrBlank()) {
            sendNotWebhook(result)
            return
        }

        scope.launch {
            try {
                // Parsed inside the try, so an unrecognised type name comes back as a JSON error
                // instead of escaping the coroutine.
                val healthDataType = HealthMappers.toSpikeDataType(dataType)

                // The range is used only when both bounds are given; with fromDateMillis=1000 and
                // toDateMillis=null both are ignored and the no-range overload runs.
                val data = if (fromDateMillis != null && toDateMillis != null) {
                    connection.extractAndPostData(
                        healthDataType,
                        HealthMappers.toOffsetDateTime(fromDateMillis),
                        HealthMappers.toOffsetDateTime(toDateMillis)
                    )
                } else {
                    connection.extractAndPostData(healthDataType)
                }

                // The extracted data is serialized with the configured Gson, nulls and
                // OffsetDateTime values included.
                result.success(gson.toJson(data))
            } catch (e: SpikeExceptions) {
                result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
            } catch (e: Throwable) {
                result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
            }
        }
    }

    /**
     * Follows the same path as extractAndPostData but without the webhook requirement.
     */
    fun extractData(
        connectionId: String,
        dataType: String,
        fromDateMillis: Long?,
        toDateMillis: Long?,
        result: MethodChannel.Result
    ) {
        val connection = connections[connectionId]
        if (connection == null) {
            sendConnectionNotFound(result)
            return
        }

        scope.launch {
            try {
                val data = if (fromDateMillis != null && toDateMillis != null) {
                    connection.extractData(
                        HealthMappers.toSpikeDataType(dataType),
                        HealthMappers.toOffsetDateTime(fromDateMillis),
                        HealthMappers.toOffsetDateTime(toDateMillis)
                    )
                } else {
                    connection.extractData(HealthMappers.toSpikeDataType(dataType))
                }

                result.success(gson.toJson(data))
            } catch (e: SpikeExceptions) {
                result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
            } catch (e: Throwable) {
                result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
            }
        }
    }

    /**
     * Runs synchronously; the try also covers the lookup, and a missing id replies through
     * sendConnectionNotFound before returning.
     */
    fun getAppId(connectionId: String, result: MethodChannel.Result) {
        try {
            val connection = connections[connectionId]
            if (connection == null) {
                sendConnectionNotFound(result)
                return
            }

            result.success(connection.getAppId())
        } catch (e: SpikeExceptions) {
            result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
        } catch (e: Throwable) {
            result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
        }
    }

    /**
     * Connections without a non-blank postback URL get "Not a webhook connection" instead of a
     * null or blank value.
     */
    fun getPostbackUrl(connectionId: String, result: MethodChannel.Result) {
        try {
            val connection = connections[connectionId]
            if (connection == null) {
                sendConnectionNotFound(result)
                return
            }

            if (connection.getPostbackUrl().isNullOrBlank()) {
                sendNotWebhook(result)
                return
            }

            result.success(connection.getPostbackUrl())
        } catch (e: SpikeExceptions) {
            result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
        } catch (e: Throwable) {
            result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
        }
    }

    /**
     * Synchronous like getAppId.
     */
    fun getCustomerUserId(connectionId: String, result: MethodChannel.Result) {
        try {
            val connection = connections[connectionId]
            if (connection == null) {
                sendConnectionNotFound(result)
                return
            }

            result.success(connection.getCustomerUserId())
        } catch (e: SpikeExceptions) {
            result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
        } catch (e: Throwable) {
            result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
        }
    }

    /**
     * The availability returned by the connection is converted by HealthMappers.availabilityValue
     * before it is sent.
     */
    fun getHealthConnectAvailability(connectionId: String, result: MethodChannel.Result) {
        val connection = connections[connectionId]
        if (connection == null) {
            sendConnectionNotFound(result)
            return
        }

        scope.launch {
            try {
                val availability = connection.getHealthConnectAvailability()

                result.success(HealthMappers.availabilityValue(availability))
            } catch (e: SpikeExceptions) {
                result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
            } catch (e: Throwable) {
                result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
            }
        }
    }

    /**
     * Synchronous like getAppId.
     */
    fun getSpikeUserId(connectionId: String, result: MethodChannel.Result) {
        try {
            val connection = connections[connectionId]
            if (connection == null) {
                sendConnectionNotFound(result)
                return
            }

            result.success(connection.getSpikeUserId())
        } catch (e: SpikeExceptions) {
            result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
        } catch (e: Throwable) {
            result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
        }
    }

    /**
     * Needs no connection id; a new SpikePackageChecker is built for each call and checks against
     * the application context.
     */
    fun isPackageInstalled(result: MethodChannel.Result) {
        scope.launch {
            try {
                val checker = SpikePackageChecker()
                val installed = checker.isPackageInstalled(activity.applicationContext)

                result.success(installed)
            } catch (e: SpikeExceptions) {
                result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
            } catch (e: Throwable) {
                result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
            }
        }
    }

    /**
     * Runs on the calling thread and replies true once manageHealthConnect returns without
     * throwing.
     */
    fun manageHealthConnect(connectionId: String, result: MethodChannel.Result) {
        try {
            val connection = connections[connectionId]
            if (connection == null) {
                sendConnectionNotFound(result)
                return
            }

            connection.manageHealthConnect()

            result.success(true)
        } catch (e: SpikeExceptions) {
            result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
        } catch (e: Throwable) {
            result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
        }
    }

    /**
     * With a null result nothing is sent. Any non-empty grant counts as success: one granted
     * permission out of three requested still gives "result_ok"; only an empty set gives
     * "result_canceled_user".
     */
    fun handlePermissionResult(grantedPermissions: Set<String>, result: MethodChannel.Result?) {
        Log.d("SPIKE", "Something was returned")

        when {
            grantedPermissions.isNotEmpty() -> result?.success("result_ok")
            else -> result?.success("result_canceled_user")
        }
    }

    /**
     * Sends no reply when the request starts; the result is used only on failure, and requestCode
     * matters only on the pre-34 path.
     */
    fun requestPermissions(
        connectionId: String,
        permissions: String,
        result: MethodChannel.Result,
        currentActivity: Activity,
        launcher: ActivityResultLauncher<Set<String>>?,
        requestCode: Int
    ) {
        val connection = connections[connectionId]
        if (connection == null) {
            sendConnectionNotFound(result)
            return
        }

        try {
            // Same union of per-type permission strings as in checkPermissionsGranted.
            val requiredPermissions = permissions.split(",")
                .map { HealthMappers.toSpikeDataType(it) }
                .fold(mutableSetOf<String>()) { acc, next ->
                    acc.addAll(connection.getRequiredHealthPermissionsMetadata(next))
                    acc
                }

            val contract = connection.requestReadAuthorization()
            val intent = contract.createIntent(currentActivity, requiredPermissions)

            // Below API 34 the contract's intent is started with startActivityForResult and
            // requestCode; from API 34 the launcher receives the permission set itself.
            if (Build.VERSION.SDK_INT < 34) {
                currentActivity.startActivityForResult(intent, requestCode)
            } else {
                // Without a launcher no request can start, and the call is answered with the error.
                launcher?.launch(requiredPermissions) ?: throw IllegalStateException("No permission launcher")
            }
        } catch (e: Throwable) {
            // Every failure here, SpikeExceptions included, is reported under the generic name
            // with "UNABLE_TO_START_ACTIVITY " before the message.
            result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", "UNABLE_TO_START_ACTIVITY ${e.message}")))
        }
    }

    /**
     * Replies true once revokeAllPermissions returns without throwing.
     */
    fun revokeAllPermissions(connectionId: String, result: MethodChannel.Result) {
        val connection = connections[connectionId]
        if (connection == null) {
            sendConnectionNotFound(result)
            return
        }

        scope.launch {
            try {
                connection.revokeAllPermissions()

                result.success(true)
            } catch (e: SpikeExceptions) {
                result.success(gson.toJson(SpikeAndroidExceptionData(HealthMappers.exceptionName(e), e.message)))
            } catch (e: Throwable) {
                result.success(gson.toJson(SpikeAndroidExceptionData("SpikeException", e.toString())))
            }
        }
    }

    /**
     * Only the exact strings "DEV" and "PROD" change the environment; any other value, such as
     * "dev", leaves it as it was but still replies true.
     */
    fun setEnvironment(env: String, result: MethodChannel.Result) {
        if (env == "DEV") {
            environment = SpikeEnvironment.DEV
        } else if (env == "PROD") {
            environment = SpikeEnvironment.PROD
        }

        result.success(true)
    }
}
