/*
 * Builds a shareable image from a photo. The photo is scaled once to a preview. Each render copies
 * that preview into a new mutable bitmap, then draws the optional VDOT overlay, then either the
 * full card with track and optional map or a summary-only card. Preview and output take the same
 * path. Each call replaces outputImage and canvas, so a bitmap returned earlier is left as it was.
 */
package app.calendar.render

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import app.image.ImageScaler
import app.model.ActivityType
import app.model.NameValue
import app.model.TrackPoint

class ShareImageRenderer(
    private val activity: Activity,
    private val image: Bitmap,
    private val eventType: ActivityType,
    private val eventTitle: String,
    private val vdotScore: Double,
    private val vdotLevel: Int,
    private val summaryRows: List<NameValue>,
    private val trackPoints: List<TrackPoint>,
    private val raceName: String,
    private val moreSetsCount: Int,
    private val totalColumns: List<NameValue>,
) : ImageRenderer {

    private val headerRenderer: HeaderRenderer = FallbackRenderer()
    private val vdotOverlay: OverlayDrawer = VdotOverlayRenderer()
    /**
     * Uses the source bitmap's config; the !! throws if that config is null.
     */
    private val mapRenderer: MapRenderer = TrackMapRenderer(image.config!!)
    private val cardDrawer: CardDrawer = RaceInfoRenderer()

    private val trackDrawer: TrackDrawer = SimpleCanvasRenderer()

    /**
     * Scaled once at construction toward 1080 by 1080; each render copies this bitmap rather than
     * drawing on it.
     */
    private val previewImage = ImageScaler.scale(image, 1080, 1080)
    /**
     * Holds a 1 by 1 bitmap until the first render replaces it.
     */
    private var outputImage = Bitmap.createBitmap(1, 1, image.config!!)
    private var canvas = Canvas()

    private fun prepareCanvas() {
        // The copy is made with mutable set to true so a Canvas can draw on it.
        outputImage = previewImage.copy(previewImage.config!!, true)
        canvas = Canvas(outputImage)
    }

    private fun drawSummaryOnly() {
        cardDrawer.draw(canvas, eventType, ArrayList(), "", ArrayList(), null)
    }

    private fun drawVdotOverlay() {
        vdotOverlay.drawOverlay(canvas, vdotScore, vdotLevel)
    }

    private fun drawCardWithTrack(options: RenderOptions) {
        // The track is drawn with a map only when mapEnabled is set; with trackEnabled true and
        // mapEnabled false, the card gets the track points and a null map renderer.
        val activeMapRenderer = if (options.mapEnabled) mapRenderer else null
        cardDrawer.draw(canvas, eventType, summaryRows, raceName, trackPoints, activeMapRenderer)
    }

    override fun renderPreview(options: RenderOptions): Bitmap {
        return renderImage(options)
    }

    override fun renderOutput(options: RenderOptions): Bitmap {
        return renderImage(options)
    }

    override fun hasTrackPoints(): Boolean = trackPoints.isNotEmpty()

    /**
     * The canvas must be prepared before any draw call. The overlay is drawn before the card, so
     * the card paints over it where they overlap.
     */
    private fun renderImage(options: RenderOptions): Bitmap {
        prepareCanvas()

        if (options.vdotEnabled) {
            drawVdotOverlay()
        }
        if (options.trackEnabled) {
            drawCardWithTrack(options)
        } else {
            drawSummaryOnly()
        }
        return outputImage
    }

    companion object
}
