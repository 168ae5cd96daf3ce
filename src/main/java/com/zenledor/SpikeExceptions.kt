/*
 * A closed set of exceptions: two classes carrying a message and five singleton objects with fixed
 * messages.
 */
package com.zenledor

import androidx.annotation.Keep

/**
 * Every exception the SDK throws on purpose; callers catch the sealed parent.
 */
@Keep
sealed class SpikeExceptions(message: String?) : Exception(message) {
    class SpikeException(message: String) : SpikeExceptions(message)
    /**
     * The message may be null, which is the default.
     */
    class SpikeServerException(message: String? = null) : SpikeExceptions(message)
    object SpikeInvalidCredentialsException : SpikeExceptions("Invalid credentials")
    object SpikeInvalidCallbackUrlException : SpikeExceptions("Invalid callback URL")
    object SpikeConnectionIsClosedException : SpikeExceptions("Connection is closed")
    object SpikeInvalidDateRangeException : SpikeExceptions("Invalid date range")
    /**
     * HealthConnectManager.read throws this when Health Connect raises a SecurityException.
     */
    object SpikePermissionsNotGrantedException : SpikeExceptions("Permissions not granted")
}
