package logging

import app.sync.SpikeResult
import obvotia.HealthLogger

/** Logs the raw data read from Health Connect, before it is sent. */
internal object RawDataLogger {
    fun log(message: String, rawData: List<Any>, logger: HealthLogger) = logger.logDebug(message + rawData)
}

internal object SuccessLogger {
    fun log(message: String, result: SpikeResult<*>, logger: HealthLogger) = logger.logInfo(message + result)
}

internal object FailureLogger {
    fun log(message: String, result: SpikeResult<*>, logger: HealthLogger) = logger.logError(message + result)
}
