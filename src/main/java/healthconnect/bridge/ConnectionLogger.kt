package healthconnect.bridge

import com.zenledor.SpikeLogger

/**
 * A SpikeLogger for one connection: every level is enabled and each line goes to [onLog] with the
 * connection's id and its level.
 */
class ConnectionLogger(
    private val connectionId: String,
    private val onLog: (connectionId: String, level: LogLevel, message: String) -> Unit,
) : SpikeLogger {
    override val isDebugEnabled = true
    override val isInfoEnabled = true
    override val isErrorEnabled = true

    override fun debug(message: String) = onLog(connectionId, LogLevel.DEBUG, message)

    override fun info(message: String) = onLog(connectionId, LogLevel.INFO, message)

    override fun error(message: String) = onLog(connectionId, LogLevel.ERROR, message)
}
