package dev.spike.flutter_health_connect.model

/**
 * The JSON payload that every failed call answers with: the exception's name and its message.
 */
data class SpikeAndroidExceptionData(
    val exceptionName: String,
    val message: String?,
)
