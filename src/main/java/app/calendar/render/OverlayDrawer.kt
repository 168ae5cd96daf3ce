/*
 * Contract for painting a VDOT score and level onto a canvas.
 */
package app.calendar.render

import android.graphics.Canvas

interface OverlayDrawer {
    fun drawOverlay(canvas: Canvas, vdotScore: Double, level: Int)
}
