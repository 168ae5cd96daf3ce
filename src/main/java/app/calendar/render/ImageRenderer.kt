/*
 * Contract for producing preview and final share bitmaps from options.
 */
package app.calendar.render

import android.graphics.Bitmap

interface ImageRenderer {
    fun renderPreview(options: RenderOptions): Bitmap?
    fun renderOutput(options: RenderOptions): Bitmap?
    fun hasTrackPoints(): Boolean
}
