/*
 * Converts a coordinate map into a TrackPoint.
 */
package app.model

object GeoPointMapper {

    fun fromMap(dictionary: Map<String, Any>): TrackPoint {
        // A missing key or a non-Double value, even an Int such as 5, falls back to 0.0.
        val latitude = dictionary["latitude"] as? Double ?: 0.0
        val longitude = dictionary["longitude"] as? Double ?: 0.0
        return TrackPoint(latitude = latitude, longitude = longitude)
    }
}
