/*
 * Failure reasons a token request reports inside a DataResult failure.
 */
package mobileauth

enum class MobileAuthError {
    CANCELED,
    UNKNOWN
}
