/*
 * Reads heart rate records from Health Connect for a date range, split into days, and hands them
 * to the sync API. getData asks the API to return parsed heart rate data, while postData submits
 * the records and describes the submission. Both methods take one timestamp just before and one
 * just after the local read, and pass both along with the range. A success result is mapped into
 * SpikeHeartRateData or SpikeWebhookJob, with its date strings parsed. Any other result is logged
 * when a logger is given and then turned into SpikeServerException.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import obvotia.HealthLogger
import app.healthconnect.HealthConnectManager
import java.time.OffsetDateTime
import logging.FailureLogger
import logging.RawDataLogger
import logging.SuccessLogger
import app.sync.HealthSyncApi
import app.sync.SpikeResult
import timeutil.parseDateTime
import timeutil.splitByDay

/**
 * Data type to get [SpikeHeartRateData] objects from the ZenleDor
 */
@Keep
class SpikeHeartRateDataType : SpikeDataType<SpikeHeartRateData>() {

    /**
     * Declares the exceptions for Java callers. In this body, only SpikeServerException is thrown
     * directly.
     */
    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    /**
     * Returns the heart rate entries the remote API produces for the from–to range. The logger is
     * optional, and every log call is skipped when it is null.
     */
    override suspend fun getData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeHeartRateData {
        // First call the HealthConnect API to read the heart rate data
        val days = splitByDay(from, to)
        // Taken just before the Health Connect read and sent as dateRangeRequested. submittedAt is
        // taken just after the read and sent as dateRangeExpected, so the two timestamps bracket
        // the read.
        val collectedAt = OffsetDateTime.now()
        val heartRecords = healthConnectManager.readHeartDays(days)
        val submittedAt = OffsetDateTime.now()

        // Print data if logger is provided
        logger?.let { RawDataLogger.log("SpikeHeartRateDataType.getData() with rawData: ", heartRecords, it) }

        // Then take the response and send it back to the spike api to fetch the data
        return when (
            val result = zenleDor.getData(
                heartRecords,
                SpikeRawDataType.HEART,
                from,
                to,
                dateRangeRequested = collectedAt,
                dateRangeExpected = submittedAt,
                spikeUserId
            )
        ) {
            is SpikeResult.SpikeSuccessResult -> {
                logger?.let {
                    SuccessLogger.log(
                        "SpikeHeartRateDataType.getData() success with result: ",
                        result,
                        it
                    )
                }
                val response = result.response
                // The response's date fields may be null and then stay null. Entries pass through
                // unchanged and become an empty list in SpikeHeartRateData when absent.
                SpikeHeartRateData(
                    dateFrom = response.dateFrom?.parseDateTime(logger),
                    dateTo = response.dateTo?.parseDateTime(logger),
                    collectedAt = response.collectedAt?.parseDateTime(logger),
                    endUserId = response.endUserId,
                    sources = response.sources,
                    entries = response.entries
                )
            }

            else -> {
                logger?.let {
                    FailureLogger.log(
                        "SpikeHeartRateDataType.getData() failed with result: ",
                        result,
                        it
                    )
                }
                // Every non-success result maps to the same SpikeServerException, whatever its
                // cause, after the failure is logged.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    /**
     * Performs the same read as getData but sends the records with sendData and returns a
     * SpikeWebhookJob built from the reply instead of the data. Raw records are not logged here.
     */
    override suspend fun postData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeWebhookJob {
        // First call the HealthConnect API to read the heart rate data
        val days = splitByDay(from, to)
        val collectedAt = OffsetDateTime.now()
        val heartRecords = healthConnectManager.readHeartDays(days)
        val submittedAt = OffsetDateTime.now()

        // Then send the data to the spike api
        return when (
            val result = zenleDor.sendData(
                heartRecords,
                SpikeRawDataType.HEART,
                from,
                to,
                dateRangeRequested = collectedAt,
                dateRangeExpected = submittedAt,
                spikeUserId
            )
        ) {
            is SpikeResult.SpikeSuccessResult -> {
                logger?.let {
                    SuccessLogger.log(
                        "SpikeHeartRateDataType.postData() success with result: ",
                        result,
                        it
                    )
                }
                val response = result.response
                // dataType is set to this instance, so the job keeps the type that produced it.
                // Unlike in getData, the four date strings are parsed without null checks.
                SpikeWebhookJob(
                    notificationId = response.notificationId,
                    dataType = this,
                    submittedAt = response.submittedAt.parseDateTime(logger),
                    payloadSize = response.payloadSize,
                    callbackUrl = response.callbackUrl,
                    dateFrom = response.dateFrom.parseDateTime(logger),
                    dateTo = response.dateTo.parseDateTime(logger),
                    collectedAt = response.collectedAt.parseDateTime(logger)
                )
            }

            else -> {
                logger?.let {
                    FailureLogger.log(
                        "SpikeHeartRateDataType.postData() failed with result: ",
                        result,
                        it
                    )
                }
                // As in getData, any send that does not succeed ends in SpikeServerException.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
