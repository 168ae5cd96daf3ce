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
import logging.FailureLogger
import logging.RawDataLogger
import logging.SuccessLogger
import timeutil.parseDateTime
import timeutil.splitByDay
import java.time.OffsetDateTime

/** [SpikeDataType] for activities summary */
@Keep
class SpikeActivitiesSummaryDataType : SpikeDataType<SpikeActivitiesSummaryData>() {
    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    override suspend fun getData(healthConnectManager : HealthConnectManager, zenleDor: HealthSyncApi, spikeUserId: String, from: OffsetDateTime, to: OffsetDateTime, logger: HealthLogger?): SpikeActivitiesSummaryData {
        // split the dates into day objects
        val dates = splitByDay(from, to)
        // read the raw data
        val collectedAt = OffsetDateTime.now()
        // collectedAt is taken before the read and submittedAt after it, so the two bracket the
        // read. Both go to the server.
        val rawData = healthConnectManager.readSummaries(dates)
        val submittedAt = OffsetDateTime.now()
        if (logger != null) RawDataLogger.log("SpikeActivitiesSummaryDataType.getData() with rawData: ", rawData, logger)
        // then we send data to the server
        when(val result = zenleDor.getData(rawData, SpikeRawDataType.ACTIVITIES_SUMMARY, from, to, collectedAt, submittedAt, spikeUserId)) {
            is SpikeResult.SpikeSuccessResult<*> -> {
                if (logger != null) SuccessLogger.log("SpikeActivitiesSummaryDataType.getData() success with result: ", result, logger)
                // if success, we can parse our response and return our data type safely
                result.response as SpikeResponse
                // The cast above smart-casts response, so the fields below are read as SpikeResponse.
                // A value of another type throws ClassCastException, not SpikeServerException. A
                // null date stays null instead of being parsed.
                return SpikeActivitiesSummaryData(
                    if (result.response.dateFrom != null) result.response.dateFrom.parseDateTime(logger) else null,
                    if (result.response.dateTo != null) result.response.dateTo.parseDateTime(logger) else null,
                    result.response.endUserId,
                    result.response.sources,
                    if (result.response.collectedAt != null) result.response.collectedAt.parseDateTime(logger) else null,
                    result.response.entries
                )
            }
            // if failure, throw an exception for the user to catch
            else -> {
                if (logger != null) FailureLogger.log("SpikeActivitiesSummaryDataType.getData() failed with result: ", result, logger)
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

    /**
     * Same flow as getData, but sendData is called and the server replies with a webhook job
     * descriptor instead of the data.
     */
    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    override suspend fun postData(healthConnectManager: HealthConnectManager, zenleDor: HealthSyncApi, spikeUserId: String, from: OffsetDateTime, to: OffsetDateTime, logger: HealthLogger?): SpikeWebhookJob {
        // split the dates into day objects
        val dates = splitByDay(from, to)
        // read the raw data
        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readSummaries(dates)
        val submittedAt = OffsetDateTime.now()
        if (logger != null) RawDataLogger.log("SpikeActivitiesSummaryDataType.postData() with rawData: ", rawData, logger)
        // then we send data to the server
        when (val result = zenleDor.sendData(rawData, SpikeRawDataType.ACTIVITIES_SUMMARY, from, to, collectedAt, submittedAt, spikeUserId)) {
            is SpikeResult.SpikeSuccessResult<*> -> {
                if (logger != null) SuccessLogger.log("SpikeActivitiesSummaryDataType.postData() success with result: ", result, logger)
                // Unlike getData, every date field here is parsed with no null check.
                val response = result.response as SpikeWebhookJobResponse
                val jobSubmittedAt = response.submittedAt.parseDateTime(logger)
                // this is passed so the job records which data type produced it.
                return SpikeWebhookJob(
                    response.notificationId,
                    this,
                    response.payloadSize,
                    response.callbackUrl,
                    response.dateFrom.parseDateTime(logger),
                    response.dateTo.parseDateTime(logger),
                    response.collectedAt.parseDateTime(logger),
                    jobSubmittedAt
                )
            }
            // if failure, throw an exception for the user to catch
            else -> {
                if (logger != null) FailureLogger.log("SpikeActivitiesSummaryDataType.postData() failed with result: ", result, logger)
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }


}
