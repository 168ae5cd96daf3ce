/*
 * Contract for turning track points into a map bitmap of a given size.
 */
package app.calendar.render

import android.graphics.Bitmap
import app.model.TrackPoint

interface MapRenderer {
    fun renderMap(trackPoints: List<TrackPoint>, imageSize: Int): Bitmap?
}
