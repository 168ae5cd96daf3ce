package com.zenledor

import androidx.annotation.Keep

/**
 * Implemented by the app to receive the SDK's log lines; a level that is not enabled is not sent.
 */
@Keep
interface SpikeLogger {
    val isDebugEnabled: Boolean
    val isInfoEnabled: Boolean
    val isErrorEnabled: Boolean
    fun debug(message: String)
    fun info(message: String)
    fun error(message: String)
}
