package obvotia

import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import com.zenledor.SpikeDataTypes
import com.zenledor.SpikeExceptions
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import app.healthconnect.HealthConnectManager
import com.zenledor.healthconnect.HealthConnectAvailability

internal class ObvoTiaManagerImpl(
    internal val context: Context,
    internal val logger: HealthLogger?
) {
    /**
     * Built on the first getHealthConnectManager call rather than at construction; the default lazy is
     * synchronized, so every caller shares one instance.
     */
    private val manager: HealthConnectManager by lazy {
        HealthConnectManager(context, logger)
    }

    /**
     * Check if health permissions are granted
     *
     * @param permissions a set of permissions to check
     */
    @Throws(SpikeExceptions.SpikeException::class)
    suspend fun hasHealthPermissionsGranted(permissions: Set<String>): Boolean {
        // Any failure reaches callers only as a SpikeException with a fixed message; the original
        // message is only logged, and the cause is not attached.
        return try {
            logger?.logDebug("Checking permissions")
            getHealthConnectManager().hasAllPermissions(permissions)
        } catch (e: Exception) {
            logger?.logError("Error while checking permissions: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while checking permissions")
        }
    }

    /**
     * Revoke all health permissions
     */
    @Throws(SpikeExceptions.SpikeException::class)
    suspend fun revokeAllPermissions() {
        try {
            logger?.logDebug("Revoking all permissions")
            val healthConnectManager = getHealthConnectManager()
            healthConnectManager.logger?.logInfo("Revoking all permissions...")
            // revokes every permission granted through the Health Connect client
            healthConnectManager.getHealthConnectClient().permissionController.revokeAllPermissions()
        } catch (e: Exception) {
            logger?.logError("Error while revoking permissions: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while revoking permissions")
        }
    }

    /**
     * Get metadata about required permissions
     *
     * @param dataType requested data type
     */
    @Throws(SpikeExceptions.SpikeException::class)
    fun <T : SpikeData, U : SpikeDataType<T>> getRequiredPermissions(dataType: U): Set<String> {
        return try {
            // Each branch compares with ==, so only these exact constants match. Branches that
            // call getHealthConnectManager build the manager if it does not exist yet.
            when {
                dataType == SpikeDataTypes.ACTIVITIES_STREAM -> getHealthConnectManager().getAllPermissions()
                dataType == SpikeDataTypes.ACTIVITIES_SUMMARY -> getHealthConnectManager().getActivitiesSummaryPermissions()
                dataType == SpikeDataTypes.BODY -> getHealthConnectManager().getBodyPermissions()
                dataType == SpikeDataTypes.SLEEP -> getHealthConnectManager().getSleepPermissions()

                dataType == SpikeDataTypes.BREATHING ->
                    setOf(HealthPermission.getReadPermission(RespiratoryRateRecord::class))

                dataType == SpikeDataTypes.CALORIES ->
                    setOf(
                        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
                    )

                dataType == SpikeDataTypes.GLUCOSE ->
                    setOf(HealthPermission.getReadPermission(BloodGlucoseRecord::class))

                dataType == SpikeDataTypes.HEART_RATE -> getHealthConnectManager().getHeartRatePermissions()

                dataType == SpikeDataTypes.DISTANCE ->
                    setOf(HealthPermission.getReadPermission(DistanceRecord::class))

                dataType == SpikeDataTypes.OXYGEN_SATURATION ->
                    setOf(HealthPermission.getReadPermission(OxygenSaturationRecord::class))

                dataType == SpikeDataTypes.STEPS ->
                    setOf(HealthPermission.getReadPermission(StepsRecord::class))

                else -> {
                    // This throw is caught by the catch below, so an unknown type logs two errors
                    // and is rethrown as a new SpikeException.
                    logger?.logError("Error while getting required permissions metadata: Unknown data type")
                    throw SpikeExceptions.SpikeException("Error while getting required permissions metadata")
                }
            }
        } catch (e: Exception) {
            logger?.logError("Error while getting required permissions metadata: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while getting required permissions metadata")
        }
    }

    /**
     * Health Connect's SDK status on this device; builds no client.
     */
    fun checkAvailability(): Status {
        val sdkStatus = HealthConnectClient.getSdkStatus(context)
        return Status(HealthConnectAvailability.entries.first { it.sdkStatus == sdkStatus })
    }

    internal class Status(val availability: HealthConnectAvailability)

    /**
     * Get the Health Connect manager instance
     */
    internal fun getHealthConnectManager(): HealthConnectManager {
        return manager
    }

    /**
     * Open Health Connect settings
     */
    @Throws(SpikeExceptions.SpikeException::class)
    fun openHealthConnectSettings() {
        try {
            logger?.logDebug("Opening Health Connect settings")

            // From API 34 on, the action comes from the client library; older versions use the androidx
            // settings action string.
            val intent = (if (Build.VERSION.SDK_INT >= 34) {
                Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            } else {
                Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS")
            }).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // An empty options bundle is passed only on API 34 and above; older versions pass
            // null.
            val options = if (Build.VERSION.SDK_INT >= 34) Bundle(1) else null

            // context need not be an Activity, so FLAG_ACTIVITY_NEW_TASK, set above, is required
            // to start from it.
            ContextCompat.startActivity(context, intent, options)
        } catch (e: Exception) {
            // Every failure here, including no activity handling the intent, is reported as Health
            // Connect being unavailable.
            logger?.logError("Error while opening Health Connect settings: ${e.message}")
            throw SpikeExceptions.SpikeException("Health Connect is not available")
        }
    }

    /**
     * Returns an activity result contract to request Health Connect permissions.
     *
     * <p>The contract takes the permissions to request and produces a set of permissions.</p>
     */
    @Throws(SpikeExceptions.SpikeException::class)
    fun createPermissionRequestContract(): ActivityResultContract<Set<String>, Set<String>> {
        return try {
            logger?.logDebug("Requesting permissions")
            getHealthConnectManager().logger?.logDebug("Creating request permissions activity contract...")

            // permission request contract created with its default arguments
            PermissionController.createRequestPermissionResultContract()
        } catch (e: Exception) {
            logger?.logError("Error while requesting permissions: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while requesting permissions")
        }
    }
}
