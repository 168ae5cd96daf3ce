/*
 * Defines the contract that each health data type implements. getData returns the type's own
 * SpikeData subclass T, while postData always returns a SpikeWebhookJob.
 */
package com.zenledor.model

import androidx.annotation.Keep
import app.healthconnect.HealthConnectManager
import app.sync.HealthSyncApi
import com.zenledor.SpikeExceptions
import obvotia.HealthLogger
import java.time.OffsetDateTime

@Keep
public abstract class SpikeDataType<T : SpikeData> {
    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class,
    )
    /**
     * The logger defaults to null here. Kotlin overrides inherit this default, so callers going
     * through a subclass may also omit it.
     */
    internal abstract suspend fun getData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger? = null,
    ): T

    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class,
    )
    /**
     * Takes the same inputs as getData but yields a webhook job rather than data, so its result
     * type does not depend on T.
     */
    internal abstract suspend fun postData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger? = null,
    ): SpikeWebhookJob
}
