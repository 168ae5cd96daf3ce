/*
 * Reads calorie records through the health connect manager for a time range and passes them to the
 * sync API. getData fetches processed data back, and postData submits the data for webhook
 * delivery. Both follow the same path: split the range into days, read the raw records between two
 * clock readings, log them, call the API, then map a success result into a model, or log and throw
 * on anything else. No state is kept between calls.
 */
package com.zenledor.model

import androidx.annotation.Keep
import app.healthconnect.HealthConnectManager
import app.sync.HealthSyncApi
import app.sync.SpikeResult
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import com.zenledor.network.response.SpikeResponse
import com.zenledor.network.response.SpikeWebhookJobResponse
import obvotia.HealthLogger
import java.time.OffsetDateTime
import logging.FailureLogger
import logging.RawDataLogger
import logging.SuccessLogger
import timeutil.parseDateTime
import timeutil.splitByDay

@Keep
public class SpikeCaloriesDataType : SpikeDataType<SpikeCaloriesData>() {
    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class,
    )
    @Suppress("UNCHECKED_CAST")
    internal override suspend fun getData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?,
    ): SpikeCaloriesData {
        // readCalories receives the day pieces from splitByDay. The original from and to values go
        // unchanged to the API as the user's time bounds.
        val days = splitByDay(from, to)
        // The two clock readings bracket the read. The time before it goes in as
        // dateRangeRequested, and the time after it goes in as dateRangeExpected.
        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readCalories(days = days)
        val submittedAt = OffsetDateTime.now()
        // Each logging step runs only when a logger is given; with null it is skipped and nothing
        // else changes.
        logger?.let { RawDataLogger.log("SpikeCaloriesDataType.getData() with rawData: ", rawData, logger = it) }
        val result = zenleDor.getData(
            rawData,
            SpikeRawDataType.CALORIES,
            userTimeStart = from,
            userTimeEnd = to,
            dateRangeRequested = collectedAt,
            dateRangeExpected = submittedAt,
            endUserId = spikeUserId,
        )
        // Only a success result yields data, and every other SpikeResult subtype falls through to
        // the failure path below.
        if (result is SpikeResult.SpikeSuccessResult<*>) {
            logger?.let { SuccessLogger.log("SpikeCaloriesDataType.getData() success with result: ", result, logger = it) }
            // The response is cast to SpikeResponse once, and the other fields are read from that
            // same response. A nullable date string stays null instead of being parsed.
            return SpikeCaloriesData(
                dateFrom = (result.response as SpikeResponse).dateFrom?.parseDateTime(logger),
                dateTo = result.response.dateTo?.parseDateTime(logger),
                endUserId = result.response.endUserId,
                sources = result.response.sources,
                collectedAt = result.response.collectedAt?.parseDateTime(logger),
                entries = result.response.entries,
            )
        }
        logger?.let { FailureLogger.log("SpikeCaloriesDataType.getData() failed with result: ", result, logger = it) }
        // Any result that is not a success is reported as a server error, whatever that result
        // carried.
        throw SpikeExceptions.SpikeServerException()
    }

    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class,
    )
    @Suppress("UNCHECKED_CAST")
    internal override suspend fun postData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?,
    ): SpikeWebhookJob {
        // The reading and timing steps are the same as in getData; only the API call and the
        // mapping of its result differ.
        val days = splitByDay(from, to)
        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readCalories(days = days)
        val submittedAt = OffsetDateTime.now()
        logger?.let { RawDataLogger.log("SpikeCaloriesDataType.postData() with rawData: ", rawData, logger = it) }
        val result = zenleDor.sendData(
            rawData,
            SpikeRawDataType.CALORIES,
            userTimeStart = from,
            userTimeEnd = to,
            dateRangeRequested = collectedAt,
            dateRangeExpected = submittedAt,
            endUserId = spikeUserId,
        )
        if (result is SpikeResult.SpikeSuccessResult<*>) {
            logger?.let { SuccessLogger.log("SpikeCaloriesDataType.postData() success with result: ", result, logger = it) }
            // Here the response is cast to SpikeWebhookJobResponse, and the job keeps a reference
            // to this data type instance. Its four date strings are parsed directly, with no
            // null-safe call as in getData.
            return SpikeWebhookJob(
                notificationId = (result.response as SpikeWebhookJobResponse).notificationId,
                dataType = this,
                submittedAt = result.response.submittedAt.parseDateTime(logger),
                payloadSize = result.response.payloadSize,
                callbackUrl = result.response.callbackUrl,
                dateFrom = result.response.dateFrom.parseDateTime(logger),
                dateTo = result.response.dateTo.parseDateTime(logger),
                collectedAt = result.response.collectedAt.parseDateTime(logger),
            )
        }
        // The failure is logged before the throw, so a given logger records what the API returned.
        logger?.let { FailureLogger.log("SpikeCaloriesDataType.postData() failed with result: ", result, logger = it) }
        throw SpikeExceptions.SpikeServerException()
    }
}
