package healthconnect.bridge

/**
 * The level of a connection's log line; [dartName] is the name the Dart side receives.
 */
enum class LogLevel(val dartName: String) {
    ERROR("error"),
    INFO("info"),
    DEBUG("debug"),
}
