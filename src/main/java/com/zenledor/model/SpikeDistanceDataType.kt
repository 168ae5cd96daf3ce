/*
 * Reads distance records from Health Connect for a time range and hands them to the sync server,
 * either to get processed data back (getData) or to submit them and get back a job description
 * with a notification id and callback URL (postData). Both methods take the same path: split the
 * range with splitByDay, read raw records while timestamping just before and after the read,
 * optionally log the raw data, call HealthSyncApi, then map a success result to a model object.
 * Any other result is logged and turned into a SpikeServerException, so callers get either a full
 * result or an exception. No state is kept between calls, and every log step is skipped when the
 * logger is null.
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

@Keep
class SpikeDistanceDataType : SpikeDataType<SpikeDistanceData>() {
    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    override suspend fun getData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeDistanceData {
        // The ranges returned by splitByDay, not from and to, drive the Health Connect read, while
        // from and to still go to the server unchanged.
        val dateRanges = splitByDay(from, to)

        // collectedAt is taken before the read and submittedAt after it, so together they bracket
        // the Health Connect read; both are sent with the data.
        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readDistanceData(dateRanges)
        val submittedAt = OffsetDateTime.now()

        if (logger != null) {
            RawDataLogger.log("SpikeDistanceDataType.getData() with rawData: ", rawData, logger)
        }

        // let passes the SpikeResult into the when, so the method either returns the mapped data
        // or throws.
        return zenleDor.getData(
            rawData,
            SpikeRawDataType.DISTANCE,
            from,
            to,
            collectedAt,
            submittedAt,
            spikeUserId
        ).let {
            when (it) {
                is SpikeResult.SpikeSuccessResult -> {
                    if (logger != null) {
                        SuccessLogger.log("SpikeDistanceDataType.getData() success with result: ", it, logger)
                    }
                    // Response dates are optional here: a null string stays null through ?., and a
                    // present one is parsed with the same logger; entries are passed on as
                    // received.
                    SpikeDistanceData(
                        it.response.dateFrom?.parseDateTime(logger),
                        it.response.dateTo?.parseDateTime(logger),
                        it.response.endUserId,
                        it.response.sources,
                        it.response.collectedAt?.parseDateTime(logger),
                        it.response.entries
                    )
                }
                else -> {
                    // Any result that is not SpikeSuccessResult ends up here, whatever its kind,
                    // and is reported as a SpikeServerException after it is logged.
                    if (logger != null) {
                        FailureLogger.log("SpikeDistanceDataType.getData() failed with result: ", it, logger)
                    }
                    throw SpikeExceptions.SpikeServerException()
                }
            }
        }
    }

    @Throws(
        SpikeExceptions.SpikeInvalidCredentialsException::class,
        SpikeExceptions.SpikeInvalidDateRangeException::class,
        SpikeExceptions.SpikePermissionsNotGrantedException::class,
        SpikeExceptions.SpikeServerException::class
    )
    override suspend fun postData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeWebhookJob {
        // postData repeats the split, read and timestamp steps of getData but calls sendData on
        // the API instead of getData.
        val dateRanges = splitByDay(from, to)

        val collectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readDistanceData(dateRanges)
        val submittedAt = OffsetDateTime.now()

        if (logger != null) {
            RawDataLogger.log("SpikeDistanceDataType.postData() with rawData: ", rawData, logger)
        }

        return zenleDor.sendData(
            rawData,
            SpikeRawDataType.DISTANCE,
            from,
            to,
            collectedAt,
            submittedAt,
            spikeUserId
        ).let {
            when (it) {
                is SpikeResult.SpikeSuccessResult -> {
                    if (logger != null) {
                        SuccessLogger.log("SpikeDistanceDataType.postData() success with result: ", it, logger)
                    }
                    // submittedAt is parsed before the other dates
                    val jobSubmittedAt = it.response.submittedAt.parseDateTime(logger)
                    // Unlike in getData, the response dates are parsed without ?., since they are
                    // typed as present; the job also receives this instance as its data type.
                    SpikeWebhookJob(
                        it.response.notificationId,
                        this,
                        it.response.payloadSize,
                        it.response.callbackUrl,
                        it.response.dateFrom.parseDateTime(logger),
                        it.response.dateTo.parseDateTime(logger),
                        it.response.collectedAt.parseDateTime(logger),
                        jobSubmittedAt
                    )
                }
                else -> {
                    if (logger != null) {
                        FailureLogger.log("SpikeDistanceDataType.postData() failed with result: ", it, logger)
                    }
                    throw SpikeExceptions.SpikeServerException()
                }
            }
        }
    }
}
