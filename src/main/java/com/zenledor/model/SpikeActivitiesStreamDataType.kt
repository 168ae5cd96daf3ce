/*
 * Reads activity stream records from Health Connect for a date range, sends them to the sync API
 * and converts the reply. getData asks the server for a result it returns now, and turns the
 * parsed dates and entries into SpikeActivitiesStreamData. postData sends the same payload and
 * returns a SpikeWebhookJob that describes the delivery the server reports. Both take the same
 * steps in the same order: split the range by day, stamp the times, read, log, call the API, then
 * log and either convert the reply or throw. The logger is optional, and each log call is skipped
 * when it is null.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import logging.FailureLogger
import logging.RawDataLogger
import logging.SuccessLogger
import app.healthconnect.HealthConnectManager
import app.sync.HealthSyncApi
import app.sync.SpikeResult
import obvotia.HealthLogger
import timeutil.parseDateTime
import timeutil.splitByDay
import java.time.OffsetDateTime

@Keep
public class SpikeActivitiesStreamDataType : SpikeDataType<SpikeActivitiesStreamData>() {
    internal override suspend fun getData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeActivitiesStreamData {
        // Health Connect reads the day-split list, but the API call below still gets the original
        // from and to.
        val dateTimes = splitByDay(from, to)
        // collectedAt is stamped before the read and submittedAt after it, so the gap between them
        // spans the Health Connect read.
        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readActivitiesStream(dateTimes)
        val submittedAt = OffsetDateTime.now()

        logger?.let { RawDataLogger.log("SpikeActivitiesStreamDataType.getData() with rawData: ", rawData, it) }
        val result = zenleDor.getData(
            rawData,
            SpikeRawDataType.ACTIVITIES_STREAM,
            from,
            to,
            collectedAt,
            submittedAt,
            spikeUserId
        )
        // Any result that is not a success goes to the else branch, which always throws.
        if (result is SpikeResult.SpikeSuccessResult) {
            logger?.let { SuccessLogger.log("SpikeActivitiesStreamDataType.getData() success with result: ", result, it) }
            val data = result.response
            return SpikeActivitiesStreamData(
                data.dateFrom?.parseDateTime(logger),
                data.dateTo?.parseDateTime(logger),
                data.endUserId,
                data.sources,
                data.collectedAt?.parseDateTime(logger),
                data.entries
            )
        } else {
            logger?.let { FailureLogger.log("SpikeActivitiesStreamDataType.getData() failed with result: ", result, it) }
            // The exception carries no details of the failed result; only the log line above
            // records them.
            throw SpikeExceptions.SpikeServerException()
        }
    }

    internal override suspend fun postData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeWebhookJob {
        val dateTimes = splitByDay(from, to)
        val collectedAt = OffsetDateTime.now()
        // This is the same read as in getData, so both methods send the server identical raw data
        // for the same range.
        val rawData = healthConnectManager.readActivitiesStream(dateTimes)
        val submittedAt = OffsetDateTime.now()
        logger?.let { RawDataLogger.log("SpikeActivitiesStreamDataType.postData() with rawData: ", rawData, it) }
        val result = zenleDor.sendData(
            rawData,
            SpikeRawDataType.ACTIVITIES_STREAM,
            from,
            to,
            collectedAt,
            submittedAt,
            spikeUserId
        )
        if (result is SpikeResult.SpikeSuccessResult) {
            logger?.let { SuccessLogger.log("SpikeActivitiesStreamDataType.postData() success with result: ", result, it) }
            val data = result.response
            val notificationId = data.notificationId
            // Unlike in getData, the date fields here are parsed with no ?. guard.
            val jobSubmittedAt = data.submittedAt.parseDateTime(logger)
            // Passing this records which data type produced the job.
            return SpikeWebhookJob(
                notificationId,
                this,
                data.payloadSize,
                data.callbackUrl,
                data.dateFrom.parseDateTime(logger),
                data.dateTo.parseDateTime(logger),
                data.collectedAt.parseDateTime(logger),
                jobSubmittedAt
            )
        } else {
            logger?.let { FailureLogger.log("SpikeActivitiesStreamDataType.postData() failed with result: ", result, it) }
            throw SpikeExceptions.SpikeServerException()
        }
    }

}
