package dev.spike.flutter_health_connect.model

/**
 * The JSON payload of one "onLogEvent" call: a log line of one connection and its level.
 */
data class SpikeLoggingData(
    val connectionId: String,
    val message: String,
    val level: String,
)
