/*
 * Reads breathing records from Health Connect for a time window and hands them to the sync API,
 * either for a direct answer or for a webhook job. Both paths split the window with splitByDay,
 * read the raw records, stamp the time just before and after the read, log each stage when a
 * logger is given, and tag the request as BREATHING. A success result becomes a SpikeBreathingData
 * or a SpikeWebhookJob. Any other result is logged and thrown as a SpikeServerException, so
 * callers get a value or an exception, never null.
 */
package com.zenledor.model

import androidx.annotation.Keep
import app.healthconnect.HealthConnectManager
import app.sync.HealthSyncApi
import app.sync.SpikeResult
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import obvotia.HealthLogger
import logging.FailureLogger
import logging.RawDataLogger
import logging.SuccessLogger
import timeutil.parseDateTime
import timeutil.splitByDay
import java.time.OffsetDateTime

@Keep
class SpikeBreathingDataType : SpikeDataType<SpikeBreathingData>() {

    override suspend fun getData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?,
        ): SpikeBreathingData{

        // read the breathing data from Health Connect
        val timeRanges = splitByDay(from, to)
        // collectedAt is taken before the read and submittedAt after it, so together they bracket
        // the Health Connect read.
        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readBreathing(timeRanges)
        val submittedAt = OffsetDateTime.now()

        // Logging is optional: a null logger skips all three log calls in this method.
        if (logger != null) RawDataLogger.log("SpikeBreathingDataType.getData() with rawData: ", rawData, logger)

        val result = zenleDor.getData(rawData, SpikeRawDataType.BREATHING, from, to, collectedAt, submittedAt, spikeUserId)

        if(result is SpikeResult.SpikeSuccessResult) {

            if (logger != null) SuccessLogger.log("SpikeBreathingDataType.getData() success with result: ", result, logger)

            val data = result.response

            // Response dates are nullable here, so each is parsed only when present and otherwise
            // stays null.
            return SpikeBreathingData(
                dateFrom = data.dateFrom?.parseDateTime(logger),
                dateTo = data.dateTo?.parseDateTime(logger),
                collectedAt = data.collectedAt?.parseDateTime(logger),
                endUserId = data.endUserId,
                entries = data.entries,
                sources = data.sources,
            )
        } else {

            if (logger != null) FailureLogger.log("SpikeBreathingDataType.getData() failed with result: ", result, logger)

            throw SpikeExceptions.SpikeServerException()
        }
    }

    override suspend fun postData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?,
    ): SpikeWebhookJob{

        // read the breathing data from Health Connect
        val timeRanges = splitByDay(from, to)
        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readBreathing(timeRanges)
        val submittedAt = OffsetDateTime.now()

        if (logger != null) RawDataLogger.log("SpikeBreathingDataType.postData() with rawData: ", rawData, logger)

        // sendData is used instead of getData, so the answer holds job fields such as notification
        // id, payload size and callback URL rather than entries.
        val result = zenleDor.sendData(rawData, SpikeRawDataType.BREATHING, from, to, collectedAt, submittedAt, spikeUserId)

        if(result is SpikeResult.SpikeSuccessResult) {
            if (logger != null) SuccessLogger.log("SpikeBreathingDataType.postData() success with result: ", result, logger)

            val data = result.response

            // Unlike getData, these response dates are parsed without a null check, and dataType =
            // this ties the job back to this type.
            return SpikeWebhookJob(
                notificationId = data.notificationId,
                submittedAt = data.submittedAt.parseDateTime(logger),
                dataType = this,
                payloadSize = data.payloadSize,
                callbackUrl = data.callbackUrl,
                dateFrom = data.dateFrom.parseDateTime(logger),
                dateTo = data.dateTo.parseDateTime(logger),
                collectedAt = data.collectedAt.parseDateTime(logger),
            )
        } else {

            if (logger != null) FailureLogger.log("SpikeBreathingDataType.postData() failed with result: ", result, logger)

            throw SpikeExceptions.SpikeServerException()
        }
    }

}
