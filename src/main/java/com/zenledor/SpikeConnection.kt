package com.zenledor

import android.content.Context
import android.webkit.URLUtil
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.Keep
import app.healthconnect.HealthConnectManager
import app.sync.HealthSyncApi
import app.sync.SpikeResult
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import com.zenledor.model.SpikeWebhookJob
import com.zenledor.network.response.SessionsResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import obvotia.ObvoTiaManagerImpl
import obvotia.HealthLogger
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timeutil.SecureSettings

@Keep
open class SpikeConnection(
    private val context: Context,
    private val logger: HealthLogger? = null,
) {
    /**
     * This is null before createConnection finishes and after close. The getters then return null
     * only if apiKey is still set.
     */
    internal var connectionState: ConnectionState? = null
    private var healthManager: ObvoTiaManagerImpl = ObvoTiaManagerImpl(context, logger)
    internal val zenleDor = HealthSyncApi()
    /**
     * Construction is deferred until the first extraction or permission read, so a connection that
     * is only created and closed never builds it.
     */
    internal val healthConnectManager by lazy {
        HealthConnectManager(
            context,
            null
        )
    }
    internal val storageManager by lazy {
        SecureSettings(context)
    }

    private var ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    // Initialize Moshi
    internal val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    internal val connectionStateAdapter: JsonAdapter<ConnectionState> =
        moshi.adapter(ConnectionState::class.java)


    private fun getConnectionState(key: String): ConnectionState? {
        // A storage failure or malformed JSON is logged and treated the same as no entry, so
        // createConnection falls back to requesting a new session.
        return try {
            val stringValue = storageManager.preferences.getString(key, null)
            if (stringValue != null) {
                // Deserialize the stringValue back into a ConnectionState object
                connectionStateAdapter.fromJson(stringValue)
            } else {
                null
            }
        } catch (e: Exception) {
            logger?.logError("Error getting connection state")
            null
        }
    }

    private suspend fun readGrantedPermissions() {
        logger?.logDebug("Checking what permissions are granted ")
        healthConnectManager.getGrantedPermissions()
    }


    private fun saveConnectionState(key: String, state: ConnectionState?) {
        storageManager.putSetting(key, connectionStateAdapter.toJson(state))
        logger?.logError("Connection state saved")
    }

    internal fun checkSetup() {
        // Setup counts as done if either a state exists or an API key is set. createConnection
        // sets apiKey before the state, so checkSetup passes in between.
        if (connectionState == null && zenleDor.apiKey.isNullOrBlank()) {
            logger?.logError("Spike connection is not initialized")
            throw SpikeExceptions.SpikeConnectionIsClosedException
        }
    }

    /**
     *
     * A function to close the connection
     */
    fun close() {
        logger?.logDebug("Closing connection")
        // The key is built from the current state before it is cleared below, so this must run
        // first. With no state, every part is empty and the key is just the two underscores.
        val key = "${connectionState?.applicationId ?: ""}_${connectionState?.authToken ?: ""}_${
            connectionState?.accountId ?: ""
        }"
        // remove the connection from the cache
        storageManager.removeSetting(
            key
        )
        // Clearing both the state and apiKey is what makes every later checkSetup call throw
        // SpikeConnectionIsClosedException.
        connectionState = null
        zenleDor.apiKey = ""
        zenleDor.userId = ""
        logger?.logDebug("Connection closed")
    }

    /**
     *
     * The function to extracting and posting the data to spike backend
     * @param dataType the type of the data to extract
     * @param from the start time of the data
     * @param to the end time of the data
     * @return the spike webhook job
     */
    suspend fun <T : SpikeData, U : SpikeDataType<T>> extractAndPostData(
        dataType: U,
        from: OffsetDateTime = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS),
        to: OffsetDateTime = OffsetDateTime.now()
    ): SpikeWebhookJob {
        // The callback URL is checked before checkSetup, so a closed connection without a callback
        // URL gets SpikeInvalidCallbackUrlException rather than SpikeConnectionIsClosedException.
        val callbackUrl = connectionState?.callbackUrl
        if (callbackUrl.isNullOrBlank()) {
            throw SpikeExceptions.SpikeInvalidCallbackUrlException
        }
        try {
            readGrantedPermissions()
            checkSetup()
            val customerUserId = connectionState?.endUserId ?: ""
            logger?.logDebug("Extracting data for user: $customerUserId")

            return dataType.postData(
                healthConnectManager,
                zenleDor,
                customerUserId,
                from,
                to,
                logger
            )
        } catch (e: SpikeExceptions) {
            logger?.logError("Error extracting and posting data: ${e.message}")

            throw e
        }
    }


    /**
     * The function to extract the data from the health connect
     * @param dataType the type of the data to extract
     * @param from the start time of the data
     * @param to the end time of the data
     */
    suspend fun <T : SpikeData, U : SpikeDataType<T>> extractData(
        dataType: U,
        from: OffsetDateTime = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS),
        to: OffsetDateTime = OffsetDateTime.now()
    ): T {
        try {
            checkSetup()
            readGrantedPermissions()
            logger?.logDebug("Extracting data for user: ${connectionState?.endUserId}")

            return dataType.getData(
                healthConnectManager,
                zenleDor,
                connectionState?.endUserId ?: "",
                from,
                to,
                logger
            )
        } catch (e: SpikeExceptions) {
            logger?.logError("Error extracting data: ${e.message}")
            throw e
        }
    }

    fun getAppId(): String? {
        return try {
            checkSetup()
            logger?.logDebug("Getting app id")
            connectionState?.applicationId
        } catch (e: SpikeExceptions) {
            logger?.logError("Error getting app id")
            throw e
        }
    }

    /**
     *
     * This function retrieves the spike customer user id that is provided in the createConnection function.
     */
    fun getCustomerUserId(): String? {
        return try {
            checkSetup()
            logger?.logDebug("Getting customer user id")
            connectionState?.accountId
        } catch (e: SpikeExceptions) {
            logger?.logError("Error getting customer user id")
            throw e
        }
    }

    /**
     * This function checks if health connect is available to use.
     */
    fun getHealthConnectAvailability(): HealthConnectAvailability {
        logger?.logDebug("Checking if health connect is available")

        val manager = healthManager
        return try {
            manager.logger?.logDebug("Checking Health Connect availability")
            manager.checkAvailability().availability
        } catch (e: Exception) {
            manager.logger?.logError("Error while checking Health Connect availability: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while checking Health Connect availability")
        }
    }

    /**
     * This function retrieves the callback url that is provided in the createConnection function.
     */
    fun getPostbackUrl(): String? {
        return try {
            checkSetup()
            logger?.logDebug("Getting postback url")
            connectionState?.callbackUrl
        } catch (e: SpikeExceptions) {
            logger?.logError("Error getting postback url: ${e.message}")
            throw e
        }
    }

    /**
     * This function retrieves the required health permissions metadata for the given data type.
     */
    fun <T : SpikeData, U : SpikeDataType<T>> getRequiredHealthPermissionsMetadata(dataType: U): Set<String> {
        return try {
            checkSetup()
            logger?.logDebug("Getting required health permissions metadata")
            healthManager.getRequiredPermissions(dataType)
        } catch (e: SpikeExceptions) {
            logger?.logError("Error getting required health permissions metadata")
            throw e
        }
    }


    /**
     *
     * This function retrieves the session data for the given customer end user id.
     * Session data includes the spike user id, the session id and whether the user was created.
     */
    internal suspend fun getSessionData(customerEndUserId: String): SessionsResponse {
        // The API call runs on the IO dispatcher, so callers may call this from the main thread.
        return withContext(ioDispatcher) {
            // A blank id is rejected before any network call is made.
            if (customerEndUserId.isBlank()) {
                logger?.logError("Customer end user id is blank")
                throw SpikeExceptions.SpikeServerException("Customer end user id is blank")
            }
            logger?.logDebug("Getting new user id")
            when (val result = zenleDor.initialise(customerEndUserId)) {
                is SpikeResult.SpikeSuccessResult -> {
                    logger?.logDebug("Got new user id")
                    result.response
                }

                else -> {
                    logger?.logError("Error getting new user id")
                    throw SpikeExceptions.SpikeServerException("Error getting new user id")
                }
            }
        }
    }

    /**
     *
     * This function retrieves the spike user id for the given customer user id.
     * Use this function to get the spike user id for the given customer user id that is provided in the createConnection function.
     */
    fun getSpikeUserId(): String? {
        return try {

            checkSetup()
            logger?.logDebug("Getting spike user id")
            connectionState?.endUserId
        } catch (e: SpikeExceptions) {
            logger?.logError("Error getting spike user id")
            throw e
        }
    }

    /**
     *
     * This function checks if the given health permissions are granted.
     * @param permissions the permissions to check
     * @return true if all the permissions are granted, false otherwise.
     */
    suspend fun hasHealthPermissionsGranted(permissions: Set<String>): Boolean {
        logger?.logDebug("Checking if permissions are granted for permissions: $permissions")

        return healthManager.hasHealthPermissionsGranted(permissions)
            .also {
                logger?.logDebug("Permissions are granted - $it")
                readGrantedPermissions()

            }
    }

    /**
     *
     * This function opens the health connect settings page.
     */
    fun manageHealthConnect() {
        try {
            checkSetup()
            logger?.logDebug("Managing health connect")
            healthManager.openHealthConnectSettings()
        } catch (e: SpikeExceptions) {
            logger?.logError("Error managing health connect")
            throw e
        }
    }

    /**
     * This function requests the read authorization for health permissions.
     * @return the activity result contract for the permission request.
     */
    fun requestReadAuthorization(): ActivityResultContract<Set<String>, Set<String>> {
        return try {
            checkSetup()
            logger?.logDebug("Requesting read authorization")
            healthManager.createPermissionRequestContract()

        } catch (e: SpikeExceptions) {
            logger?.logError("Error requesting read authorization")
            throw e
        }
    }

    suspend fun revokeAllPermissions() {
        try {
            checkSetup()
            logger?.logDebug("Revoking permissions")
            healthManager.revokeAllPermissions()

        } catch (e: SpikeExceptions) {
            logger?.logError("Error revoking permissions")
            throw e
        }
    }


    @Keep
    companion object {
        /**
         *
         * A function to create the connection
         * @param context the context of the application
         * @param appId the customer app id
         * @param authToken the token to authenticate the connection
         * @param customerEndUserId the customer unique id
         * @param callbackUrl the callback url to receive the spike data in extractAndPostData function
         * @param env the environment of the spike api
         * @param logger the logger to log the spike api calls. Implement this to see the logs of the spike api calls.
         * @throws SpikeExceptions.SpikeInvalidCallbackUrlException if the callback url is invalid
         */
        suspend fun createConnection(
            context: Context,
            appId: String,
            authToken: String,
            customerEndUserId: String,
            callbackUrl: String? = null,
            env: SpikeEnvironment = SpikeEnvironment.PROD,
            logger: SpikeLogger? = null
        ): SpikeConnection {
            // check if the callback url is valid
            if (!callbackUrl.isNullOrBlank() && !URLUtil.isValidUrl(callbackUrl)) {
                throw SpikeExceptions.SpikeInvalidCallbackUrlException
            }

            // The cache key contains the auth token, so a new token for the same app and user
            // misses the cache and starts a new session.
            val key = "${appId}_${authToken}_$customerEndUserId"
            val healthLogger = HealthLogger(logger)
            val connection =
                SpikeConnection(context, healthLogger)
            // The API is configured before any cache lookup, so a failed session request still
            // leaves apiKey set on the discarded connection.
            val api = connection.zenleDor
            val callbackUrl = callbackUrl ?: ""
            api.apiKey = authToken
            api.environment = env
            api.userId = callbackUrl
            try {
                val cachedData = connection.getConnectionState(key)
                if (cachedData != null) {
                    // On a cache hit, only callbackUrl is replaced by this call's value and no
                    // session request is made. The changed state is not saved again, so the stored
                    // copy keeps its earlier callbackUrl.
                    connection.connectionState = cachedData.copy(callbackUrl = callbackUrl)
                    return connection
                }
                val session = connection.getSessionData(customerEndUserId)
                connection.connectionState = ConnectionState(
                    authToken,
                    customerEndUserId,
                    appId,
                    session.endUserId,
                    session.endUserSessionId,
                    session.endUserCreated,
                    callbackUrl
                )
                connection.saveConnectionState(key, connection.connectionState)
                return connection
            } catch (e: SpikeExceptions) {
                logger?.error("Error creating connection")
                throw e
            }
        }
    }
}
