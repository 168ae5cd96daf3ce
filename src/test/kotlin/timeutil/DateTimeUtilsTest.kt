/*
 * Checks that splitByDay widens a span to whole days. From 14:00 on 1 March to 10:00 on 3 March at
 * +02:00 gives three TimeRanges, each from midnight to one nanosecond before the next midnight in
 * that offset. A span inside one day gives just that day.
 */
package timeutil

import model.TimeRange
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.OffsetDateTime

@RunWith(RobolectricTestRunner::class)
class DateTimeUtilsTest {
    /**
     * Converting to Instant makes TimeRange comparisons depend on the moment, not on the offset it
     * was written with.
     */
    private fun at(text: String) = OffsetDateTime.parse(text).toInstant()

    @Test
    fun splitByDayWidensToWholeDays() {
        assertEquals(
            listOf(
                TimeRange(at("2024-03-01T00:00+02:00"), at("2024-03-01T23:59:59.999999999+02:00")),
                TimeRange(at("2024-03-02T00:00+02:00"), at("2024-03-02T23:59:59.999999999+02:00")),
                TimeRange(at("2024-03-03T00:00+02:00"), at("2024-03-03T23:59:59.999999999+02:00")),
            ),
            splitByDay(OffsetDateTime.parse("2024-03-01T14:00+02:00"), OffsetDateTime.parse("2024-03-03T10:00+02:00")),
        )
        assertEquals(
            listOf(TimeRange(at("2024-03-01T00:00+02:00"), at("2024-03-01T23:59:59.999999999+02:00"))),
            splitByDay(OffsetDateTime.parse("2024-03-01T08:00+02:00"), OffsetDateTime.parse("2024-03-01T09:00+02:00")),
        )
    }
}
