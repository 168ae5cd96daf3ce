/*
 * Helpers for Health Connect records and for dates: totals and averages over sleep,
 * heart-rate-variability and step records, formatting and lenient parsing of offset date-times,
 * and splitting a span into per-day ranges, with no shared state.
 */
package timeutil

import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import obvotia.HealthLogger
import model.TimeRange
import java.time.Instant
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit

// Sums the length in seconds of the sessions whose first stage has the given type
fun List<SleepSessionRecord>.duration(stageType: Int): Long {
    var totalDuration = 0L
    for (session in this) {
        if (session.stages.firstOrNull()?.stage == stageType) {
            // Only the first stage is checked, sessions without stages are skipped, and lengths
            // are whole seconds.
            totalDuration += (session.endTime.epochSecond - session.startTime.epochSecond)
        }
    }
    return totalDuration
}

fun List<HeartRateVariabilityRmssdRecord>.averageHrvValue(): Double? {
    val sum = sumOf { it.heartRateVariabilityMillis }
    // A zero sum, including the empty list, gives null rather than dividing, and values 40.0 and
    // 60.0 give 50.0.
    return if (sum == 0.0) null else sum / size
}

fun OffsetDateTime.formatOffsetDateTime(): String {
    // The fraction prints two or three digits, for example 500 ms as ".50", a zero offset prints
    // "Z", and the space separator is later swapped for "T".
    val formatter: DateTimeFormatter =
        DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .appendFraction(ChronoField.MILLI_OF_SECOND, 2, 3, true)
            .appendOffset("+HH:MM", "Z")
            .toFormatter()

    val formattedDate = formatter.format(this)
    return formattedDate.replace(" ", "T")
}

fun Instant.formatOffsetDateTime(offset: ZoneOffset?): String {
    val formatter: DateTimeFormatter =
        DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .appendFraction(ChronoField.MILLI_OF_SECOND, 2, 3, true)
            .appendOffset("+HH:MM", "Z")
            .toFormatter()

    // Use the given offset, or the system's current offset when none is given
    val formattedDate = formatter.format(OffsetDateTime.ofInstant(this, offset ?: OffsetTime.now().offset))
    return formattedDate.replace(" ", "T")
}

fun String.parseDateTime(logger: HealthLogger?): OffsetDateTime =
    try {
        logger?.logInfo("Parsing date string: $this")
        // Malformed input is logged and replaced by the current time, so no exception reaches
        // callers but the date may be wrong.
        OffsetDateTime.parse(this)
    } catch (e: DateTimeParseException) {
        logger?.logError("Error parsing date string: $this. Using current time instead.")
        OffsetDateTime.now()
    }

fun splitByDay(
    startTime: OffsetDateTime?,
    endTime: OffsetDateTime?,
): ArrayList<TimeRange> {
    val ranges = ArrayList<TimeRange>()
    var current = (startTime ?: OffsetDateTime.now()).truncatedTo(ChronoUnit.DAYS)
    // Both ends widen to whole days, and a null end means today: day 1 at 10:00 to day 3 at 08:00
    // becomes day 1 midnight through the last nanosecond of day 3.
    val last = (endTime ?: OffsetDateTime.now()).truncatedTo(ChronoUnit.DAYS).plusDays(1).minusNanos(1)

    // Each pass adds one full day and stops on the last day, which the block below adds, giving
    // three ranges in the example.
    while (current.truncatedTo(ChronoUnit.DAYS).isBefore(last.truncatedTo(ChronoUnit.DAYS))) {
        val next = current.truncatedTo(ChronoUnit.DAYS).plusDays(1)
        ranges += TimeRange(current.toInstant(), next.minusNanos(1).toInstant())
        current = next
    }

    // Add final partial day if needed
    if (!current.isEqual(last)) {
        ranges += TimeRange(current.toInstant(), last.toInstant())
    }

    return ranges
}

/**
 * Returns the largest per-data-origin sum of step counts, or 0 for an empty list.
 */
fun List<StepsRecord>.sumMaxDaySteps(): Long {
    // One app reporting 3000 and 2000 steps and another reporting 4500 gives 5000, because origins
    // are never added together.
    val grouped = this.groupBy { it.metadata.dataOrigin.packageName }
    return grouped.values.maxOfOrNull { originRecords -> originRecords.sumOf { it.count } } ?: 0
}
