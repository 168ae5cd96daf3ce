/*
 * Reads step records for a date range from HealthConnectManager and forwards them to
 * HealthSyncApi, either fetching processed step data back (getData) or submitting them as a
 * webhook job (postData). Both methods follow the same sequence: split the range, read, timestamp,
 * optionally log the raw data and call the API. A success result is then mapped; any other result
 * throws SpikeServerException.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import obvotia.HealthLogger
import app.healthconnect.HealthConnectManager
import java.time.OffsetDateTime
import logging.FailureLogger.log as logFailure
import logging.RawDataLogger.log as logRawData
import logging.SuccessLogger.log as logSuccess
import app.sync.HealthSyncApi
import app.sync.SpikeResult
import timeutil.parseDateTime
import timeutil.splitByDay

@Keep
class SpikeStepsDataType : SpikeDataType<SpikeStepsData>() {
    override suspend fun getData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeStepsData {

        // Timestamps are taken per call: collectedAt is stamped before the read and submittedAt
        // after it, so the pair brackets the read rather than the network request below.
        val days = splitByDay(from, to)
        val collectedAt = OffsetDateTime.now()
        val rawSteps = healthConnectManager.readSteps(days)
        val submittedAt = OffsetDateTime.now()

        if (logger != null) {
            logRawData("SpikeStepsDataType.getData() with rawData: ", rawSteps, logger)
        }
        // The original from/to range is sent, not the day list, together with both timestamps and
        // the user id.
        val result = zenleDor.getData(rawSteps, SpikeRawDataType.STEPS, from, to, collectedAt, submittedAt, spikeUserId)

        when (result) {
            is SpikeResult.SpikeSuccessResult -> {
                if (logger != null) {
                    logSuccess("SpikeStepsDataType.getData() success with result: ", result, logger)
                }
                // Each date field is parsed only when the response holds it, so a missing date
                // becomes null in SpikeStepsData instead of failing.
                return SpikeStepsData(
                    result.response.dateFrom?.parseDateTime(logger),
                    result.response.dateTo?.parseDateTime(logger),
                    result.response.endUserId,
                    result.response.sources,
                    result.response.collectedAt?.parseDateTime(logger),
                    result.response.entries
                )
            }
            else -> {
                if (logger != null) {
                    logFailure("SpikeStepsDataType.getData() failed with result: ", result, logger)
                }
                // Any result other than SpikeSuccessResult ends here; the throw happens whether or
                // not a logger was given.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
    override suspend fun postData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeWebhookJob {
        // This uses the same read, timestamp and logging sequence as getData; only the API call
        // and the mapped result differ.
        val days = splitByDay(from, to)
        val collectedAt = OffsetDateTime.now()
        val rawSteps = healthConnectManager.readSteps(days)
        val submittedAt = OffsetDateTime.now()

        if (logger != null) {
            logRawData("SpikeStepsDataType.postData() with rawData: ", rawSteps, logger)
        }
        val result = zenleDor.sendData(rawSteps, SpikeRawDataType.STEPS, from, to, collectedAt, submittedAt, spikeUserId)

        when (result) {
            is SpikeResult.SpikeSuccessResult -> {
                if (logger != null) {
                    logSuccess("SpikeStepsDataType.postData() success with result: ", result, logger)
                }
                val response = result.response
                // Unlike getData, the response dates are parsed without safe calls, and dataType
                // is set to this instance so the job records which type produced it.
                return SpikeWebhookJob(
                    notificationId = response.notificationId,
                    submittedAt = response.submittedAt.parseDateTime(logger),
                    dataType = this,
                    payloadSize = response.payloadSize,
                    callbackUrl = response.callbackUrl,
                    dateFrom = response.dateFrom.parseDateTime(logger),
                    dateTo = response.dateTo.parseDateTime(logger),
                    collectedAt = response.collectedAt.parseDateTime(logger)
                )
            }
            else -> {
                if (logger != null) {
                    logFailure("SpikeStepsDataType.postData() failed with result: ", result, logger)
                }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
