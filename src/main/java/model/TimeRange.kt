package model

import java.time.Instant

/** A span of time to read, both ends included. */
data class TimeRange(val start: Instant, val end: Instant)
