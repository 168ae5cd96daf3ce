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

/**
 * Represents the type for data containing oxygen saturation measurements.
 * This class extends [SpikeDataType] and provides support for fetching and posting
 * data related to the percentage of oxygen in the blood.
 */
@Keep
class SpikeOxygenSaturationDataType : SpikeDataType<SpikeOxygenSaturationData>() {
    /**
     * Fetches oxygen saturation data from Google Health Connect and sends it to the Spike API.
     *
     * - Splits the selected date range into intervals.
     * - Retrieves oxygen saturation measurements.
     * - Sends the retrieved data to the Spike API.
     * - Parses the response, including timestamps, user information, and collected entries.
     * - Logs success or failure details if a logger is provided.
     *
     * @param healthConnectManager The Health Connect module instance responsible for fetching real data.
     * @param zenleDor The Spike API instance used to send the fetched data to the backend.
     * @param spikeUserId The user ID related to the fetched data.
     * @param from The start time of the query period or the filter time.
     * @param to The end time of the query period.
     * @param logger Optional logger for tracking execution and debugging.
     * @return A [SpikeOxygenSaturationData] object containing parsed oxygen saturation data.
     * @throws SpikeExceptions.SpikeServerException if the request to the Spike API fails.
     */
    override suspend fun getData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?,
    ): SpikeOxygenSaturationData {
        // Splits from..to into per-day ranges for the Health Connect read, while the API request
        // below still receives the whole from and to range.
        val days = splitByDay(from, to)
        // Taken just before the read and paired with rawDataSubmittedAt just after it, so the two
        // timestamps bracket the Health Connect read; keep the read between them.
        val rawDataCollectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readOxygenSaturation(timeRanges = days)
        val rawDataSubmittedAt = OffsetDateTime.now()

        // Raw data is logged only when a logger is given, and before the request, so it is
        // recorded even when the request fails.
        logger?.let {
            RawDataLogger.log("SpikeOxygenSaturationDataType.getData() with rawData: ", rawData, it)
        }

        return when (
            val result = zenleDor.getData(
                rawData = rawData,
                dataType = SpikeRawDataType.OXYGEN_SATURATION,
                userTimeStart = from,
                userTimeEnd = to,
                dateRangeRequested = rawDataCollectedAt,
                dateRangeExpected = rawDataSubmittedAt,
                endUserId = spikeUserId,
            )
        ) {
            is SpikeResult.SpikeSuccessResult -> {
                logger?.let {
                    SuccessLogger.log("SpikeOxygenSaturationDataType.getData() success with result: ", result, it)
                }
                val data = result.response

                // Each date field is parsed only when present; a null from the response stays null
                // here.
                SpikeOxygenSaturationData(
                    dateFrom = data.dateFrom?.parseDateTime(logger),
                    dateTo = data.dateTo?.parseDateTime(logger),
                    endUserId = data.endUserId,
                    sources = data.sources,
                    collectedAt = data.collectedAt?.parseDateTime(logger),
                    entries = data.entries,
                )
            }
            else -> {
                logger?.let {
                    FailureLogger.log("SpikeOxygenSaturationDataType.getData() failed with result: ", result, it)
                }
                // Every non-success result ends here: it is logged, then thrown as a
                // SpikeServerException that carries none of the result's details.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

    /**
     * Fetches oxygen saturation data from Google Health Connect and posts it to the Spike API.
     *
     * - Splits the selected date range into intervals.
     * - Retrieves oxygen saturation measurements.
     * - Sends the retrieved data to the Spike API.
     * - Parses the response describing the created webhook job.
     * - Logs success or failure details if a logger is provided.
     *
     * @param healthConnectManager The Health Connect module instance responsible for fetching real data.
     * @param zenleDor The Spike API instance used to send the fetched data to the backend.
     * @param spikeUserId The user ID related to the fetched data.
     * @param from The start time of the query period or the filter time.
     * @param to The end time of the query period.
     * @param logger Optional logger for tracking execution and debugging.
     * @return A [SpikeWebhookJob] object describing the submitted webhook job.
     * @throws SpikeExceptions.SpikeServerException if the request to the Spike API fails.
     */
    override suspend fun postData(
        healthConnectManager: HealthConnectManager,
        zenleDor: HealthSyncApi,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?,
    ): SpikeWebhookJob {
        // Same steps as getData: per-day ranges for the read, with collectedAt taken before the
        // read and submittedAt after it.
        val days = splitByDay(from, to)
        val rawDataCollectedAt = OffsetDateTime.now()
        val rawData = healthConnectManager.readOxygenSaturation(timeRanges = days)
        val rawDataSubmittedAt = OffsetDateTime.now()

        logger?.let {
            RawDataLogger.log("SpikeOxygenSaturationDataType.postData() with rawData: ", rawData, it)
        }

        return when (
            val result = zenleDor.sendData(
                rawData = rawData,
                dataType = SpikeRawDataType.OXYGEN_SATURATION,
                userTimeStart = from,
                userTimeEnd = to,
                dateRangeRequested = rawDataCollectedAt,
                dateRangeExpected = rawDataSubmittedAt,
                endUserId = spikeUserId,
            )
        ) {
            is SpikeResult.SpikeSuccessResult -> {
                logger?.let {
                    SuccessLogger.log("SpikeOxygenSaturationDataType.postData() success with result: ", result, it)
                }
                val data = result.response

                // Unlike getData, the date fields here are parsed with no null handling.
                // dataType is this instance, so the job stays tied to oxygen saturation.
                SpikeWebhookJob(
                    notificationId = data.notificationId,
                    dataType = this,
                    submittedAt = data.submittedAt.parseDateTime(logger),
                    payloadSize = data.payloadSize,
                    callbackUrl = data.callbackUrl,
                    dateFrom = data.dateFrom.parseDateTime(logger),
                    dateTo = data.dateTo.parseDateTime(logger),
                    collectedAt = data.collectedAt.parseDateTime(logger),
                )
            }
            else -> {
                logger?.let {
                    FailureLogger.log("SpikeOxygenSaturationDataType.postData() failed with result: ", result, it)
                }
                // Any non-success result is logged and then thrown as SpikeServerException.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
