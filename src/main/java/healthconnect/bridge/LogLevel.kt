package healthconnect.bridge

/**
 * The level of a connection's log line; [alt] is the name the Dart side receives.
 */
enum class LogLevel(val alt: String) {
    ERROR("error"),
    INFO("info"),
    DEBUG("debug"),
}
