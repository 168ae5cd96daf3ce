package app.util

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Date

/**
 * Reads the ISO-8601 date strings that the Dart side sends.
 */
object DateConverter {

    /**
     * A string with an offset or "Z" is read as given, one without as local time; anything else
     * gives null.
     */
    fun convert(value: String): Date? {
        val instant = runCatching { OffsetDateTime.parse(value).toInstant() }
            .recoverCatching { LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant() }
            .getOrNull() ?: return null
        return Date.from(instant)
    }
}
