/*
 * Contract for painting an activity card on a canvas; ShareImageRenderer passes a null map
 * renderer when maps are disabled.
 */
package app.calendar.render

import android.graphics.Canvas
import app.model.ActivityType
import app.model.NameValue
import app.model.TrackPoint

interface CardDrawer {
    fun draw(
        canvas: Canvas,
        eventType: ActivityType,
        summaryRows: List<NameValue>,
        raceName: String,
        trackPoints: List<TrackPoint>,
        mapRenderer: MapRenderer?
    )
}
