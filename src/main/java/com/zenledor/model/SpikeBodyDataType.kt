/*
 * Reads body records day by day for a time range from the health connect manager and sends them to
 * the sync API tagged as BODY, then turns the reply into a result object. getData expects a
 * SpikeResponse and builds SpikeBodyData from it. postData expects a SpikeWebhookJobResponse and
 * builds a SpikeWebhookJob that points back at this type. Both methods run the same steps in
 * order: split the range into days, stamp collectedAt, read the records, stamp submittedAt, log,
 * send, then map a success or throw SpikeServerException for any other result. The logger is
 * optional, and every log call is skipped when it is null.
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
import logging.FailureLogger
import logging.RawDataLogger
import logging.SuccessLogger
import timeutil.parseDateTime
import timeutil.splitByDay
import java.time.OffsetDateTime

/** [SpikeDataType] for body */
@Keep
class SpikeBodyDataType : SpikeDataType<SpikeBodyData>() {
    /**
     * These exceptions are declared for Java callers; the only one this method throws directly is
     * SpikeServerException, from the failure branch.
     */
    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    override suspend fun getData(healthConnectManager : HealthConnectManager, zenleDor: HealthSyncApi, spikeUserId: String, from: OffsetDateTime, to: OffsetDateTime, logger: HealthLogger?): SpikeBodyData {
        // split the dates into day objects
        val dates = splitByDay(from, to)
        // read the raw data
        val collectedAt = OffsetDateTime.now()
        // collectedAt is stamped before the read and submittedAt after it, so the two times
        // bracket the read; both go to the server together with from and to.
        val rawData = healthConnectManager.readBodyRawData(dates)
        val submittedAt = OffsetDateTime.now()
        // The raw data is logged before sending, so it is in the log even when the request fails.
        if (logger != null) RawDataLogger.log("SpikeBodyDataType.getData() with rawData: ", rawData, logger)
        // then we send data to the server
        when(val result = zenleDor.getData(rawData, SpikeRawDataType.BODY, from, to, collectedAt, submittedAt, spikeUserId)) {
            is SpikeResult.SpikeSuccessResult<*> -> {
                if (logger != null) SuccessLogger.log("SpikeBodyDataType.getData() success with result: ", result, logger)
                // if success, we can parse our response and return our data type safely
                result.response as SpikeResponse
                // The cast above smart-casts response to SpikeResponse. A value of another type
                // throws ClassCastException here. The entries are cast again inside SpikeBodyData.
                return SpikeBodyData(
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
                // Any result that is not SpikeSuccessResult lands here, and the server's detail is
                // kept only in this log line, not in the exception.
                if (logger != null) FailureLogger.log("SpikeBodyDataType.getData() failed with result: ", result, logger)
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
     * The steps match getData, but the raw data goes to sendData and the reply describes a webhook
     * job instead of the data itself.
     */
    override suspend fun postData(healthConnectManager: HealthConnectManager, zenleDor: HealthSyncApi, spikeUserId: String, from: OffsetDateTime, to: OffsetDateTime, logger: HealthLogger?): SpikeWebhookJob {
        // split the dates into day objects
        val dates = splitByDay(from, to)
        // read the raw data
        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readBodyRawData(dates)
        val submittedAt = OffsetDateTime.now()
        if (logger != null) RawDataLogger.log("SpikeBodyDataType.postData() with rawData: ", rawData, logger)
        // then we send data to the server
        when (val result = zenleDor.sendData(rawData, SpikeRawDataType.BODY, from, to, collectedAt, submittedAt, spikeUserId)) {
            is SpikeResult.SpikeSuccessResult<*> -> {
                if (logger != null) SuccessLogger.log("SpikeBodyDataType.postData() success with result: ", result, logger)
                // Unlike in getData, the date fields below are parsed with no null check, and a
                // reply of another type throws ClassCastException rather than
                // SpikeServerException.
                val response = result.response as SpikeWebhookJobResponse
                // This is the server's submission time taken from the reply, not the local
                // submittedAt stamped after the read.
                val jobSubmittedAt = response.submittedAt.parseDateTime(logger)
                // The job receives this data type instance as its second argument, along with the
                // server's notification id, payload size and callback URL.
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
                if (logger != null) FailureLogger.log("SpikeBodyDataType.postData() failed with result: ", result, logger)
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }


}
