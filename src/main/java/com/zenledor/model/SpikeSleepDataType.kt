/*
 * Reads sleep sessions from Health Connect over a window derived from the caller's range, hands
 * them to HealthSyncApi, and turns a success result into a domain object. getData and postData
 * follow the same path: they reshape the range, read the sessions, log the raw data when a logger
 * exists, call the API with the original bounds plus two timestamps taken around the read, and
 * then map the response or throw. getData returns SpikeSleepData built from the fetched response,
 * and postData returns a SpikeWebhookJob describing the submission. Any non-success result is
 * logged when a logger exists and raised as SpikeServerException.
 */
package com.zenledor.model

import androidx.annotation.Keep
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import obvotia.HealthLogger
import app.healthconnect.HealthConnectManager
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import logging.FailureLogger
import logging.RawDataLogger
import logging.SuccessLogger
import app.sync.HealthSyncApi
import app.sync.SpikeResult.SpikeSuccessResult
import model.TimeRange
import timeutil.parseDateTime
import timeutil.splitByDay

/**
 * SpikeDataType implementation for Sleep data.
 *
 * This class reads sleep sessions from Health Connect and sends them to the Spike API.
 */
@Keep
class SpikeSleepDataType : SpikeDataType<SpikeSleepData>() {

    /**
     * Returns the sleep data the API reports for from..to, suspending across both the Health
     * Connect read and the API call.
     */
    internal override suspend fun getData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeSleepData {
        val daysDateRanges = splitByDay(from, to)

        // With several day ranges the read spans from the first range's start to the last range's
        // end; with one range, or with none, the else branch applies.
        val (startTime, endTime) = if (daysDateRanges.size > 1) {
            val start = daysDateRanges.first().start
            val end = daysDateRanges.last().end
            start to end
        } else {
            // Single-day range: from 15:00 on the previous day to 15:00 on the end day.
            val start = from
                .minusDays(1)
                .truncatedTo(ChronoUnit.DAYS)
                .withHour(15)
                .toInstant()
            // The end is 15:00 on the day of to, in to's own offset; for example, from and to both
            // on day D give a read window from 15:00 on D-1 to 15:00 on D.
            val end = to
                .truncatedTo(ChronoUnit.DAYS)
                .withHour(15)
                .toInstant()
            start to end
        }

        // The timestamps taken just before and just after the read are passed as
        // dateRangeRequested and dateRangeExpected.
        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readSleepSessions(
            timeRange = TimeRange(startTime, endTime)
        )
        val submittedAt = OffsetDateTime.now()
        if (logger != null) {
            RawDataLogger.log("SpikeSleepDataType.getData() with rawData: ", rawData, logger)
        }

        // The API receives the caller's original from and to as the user bounds, not the reshaped
        // read window.
        val result = zenleDor.getData(
            rawData = rawData,
            dataType = SpikeRawDataType.SLEEP,
            userTimeStart = from,
            userTimeEnd = to,
            dateRangeRequested = collectedAt,
            dateRangeExpected = submittedAt,
            endUserId = spikeUserId
        )

        if (result is SpikeSuccessResult) {
            if (logger != null) {
                SuccessLogger.log("SpikeSleepDataType.getData() success with result: ", result, logger)
            }
            val response = result.response
            // Response dates that are null stay null rather than being parsed, and entries and
            // sources are passed through unchanged.
            return SpikeSleepData(
                dateFrom = response.dateFrom?.parseDateTime(logger),
                dateTo = response.dateTo?.parseDateTime(logger),
                endUserId = response.endUserId,
                sources = response.sources,
                collectedAt = response.collectedAt?.parseDateTime(logger),
                entries = response.entries
            )
        } else {
            if (logger != null) {
                FailureLogger.log("SpikeSleepDataType.getData() failed with result: ", result, logger)
            }
            // Every non-success result ends here, so callers get only the exception and not the
            // result's details.
            throw SpikeExceptions.SpikeServerException()
        }
    }

    /**
     * Submits the sleep sessions for from..to and returns the job record the API acknowledged,
     * with dataType set to this instance.
     */
    internal override suspend fun postData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeWebhookJob {
        val daysDateRanges = splitByDay(from, to)

        // The window rule is the same as in getData, because truncating before or after
        // subtracting the day yields the same 15:00 start on the day before from.
        val (startTime, endTime) = if (daysDateRanges.size > 1) {
            val start = daysDateRanges.first().start
            val end = daysDateRanges.last().end
            start to end
        } else {
            // Single-day range: from 15:00 on the previous day to 15:00 on the end day.
            val start = from
                .truncatedTo(ChronoUnit.DAYS)
                .minusDays(1)
                .withHour(15)
                .toInstant()
            val end = to
                .truncatedTo(ChronoUnit.DAYS)
                .withHour(15)
                .toInstant()
            start to end
        }

        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readSleepSessions(
            timeRange = TimeRange(startTime, endTime)
        )
        val submittedAt = OffsetDateTime.now()
        if (logger != null) {
            RawDataLogger.log("SpikeSleepDataType.postData() with rawData: ", rawData, logger)
        }

        val result = zenleDor.sendData(
            rawData = rawData,
            dataType = SpikeRawDataType.SLEEP,
            userTimeStart = from,
            userTimeEnd = to,
            dateRangeRequested = collectedAt,
            dateRangeExpected = submittedAt,
            endUserId = spikeUserId,
        )

        if (result is SpikeSuccessResult) {
            if (logger != null) {
                SuccessLogger.log("SpikeSleepDataType.postData() success with result: ", result, logger)
            }
            val response = result.response
            // The date fields here are parsed directly, without the null-safe calls that getData
            // uses.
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
        } else {
            if (logger != null) {
                FailureLogger.log("SpikeSleepDataType.postData() failed with result: ", result, logger)
            }
            throw SpikeExceptions.SpikeServerException()
        }
    }
}
