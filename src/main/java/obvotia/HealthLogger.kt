/*
 * Forwards debug, error and info messages to an optional SpikeLogger, dropping each message when
 * the logger is null or that level is disabled.
 */
package obvotia

import com.zenledor.SpikeLogger

class HealthLogger(private val spikeLogger: SpikeLogger?) {
    fun logDebug(message: String) {
        if (spikeLogger?.isDebugEnabled == true) {
            spikeLogger.debug(message)
        }
    }

    fun logError(message: String) {
        if (spikeLogger?.isErrorEnabled == true) {
            spikeLogger.error(message)
        }
    }

    fun logInfo(message: String) {
        if (spikeLogger?.isInfoEnabled == true) {
            spikeLogger.info(message)
        }
    }
}
