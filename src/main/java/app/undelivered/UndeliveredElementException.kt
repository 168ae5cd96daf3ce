/*
 * A RuntimeException that always carries both a message and a cause.
 */
package app.undelivered

internal class UndeliveredElementException(message: String, cause: Throwable) : RuntimeException(message, cause)
