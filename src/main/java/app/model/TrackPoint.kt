package app.model

/**
 * One point of a workout's route, in degrees.
 */
data class TrackPoint(val latitude: Double, val longitude: Double)
