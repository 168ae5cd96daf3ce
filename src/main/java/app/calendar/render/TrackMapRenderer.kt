/*
 * Renders a GPS track as a square bitmap route line for map thumbnails. renderMap projects each
 * point onto a flat grid and grows the bounding box held in the fields. It then fits the larger
 * extent into the image with a 4 px margin, centring the smaller axis, and strokes the connected
 * pixel path. The bitmap is cached and returned again whenever the same size is asked for,
 * whatever points are passed.
 */
package app.calendar.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import app.model.TrackPoint
import app.theme.EventColors

class TrackMapRenderer(private val imageConfig: Bitmap.Config) : CanvasPainter(), MapRenderer {
    /**
     * The cache is keyed only by size.
     */
    private var cachedBitmap: Bitmap? = null
    private var cachedSize: kotlin.Int = 0
    /**
     * These bounds are never reset, so later calls fit the union of all points seen so far.
     */
    private var minX: kotlin.Double = Double.MAX_VALUE
    private var maxX: kotlin.Double = Double.MIN_VALUE
    private var minY: kotlin.Double = Double.MAX_VALUE
    private var maxY: kotlin.Double = Double.MIN_VALUE
    private var offsetX: kotlin.Double = 0.0
    private var offsetY: kotlin.Double = 0.0
    private var scale: kotlin.Double = 0.0

    override fun renderMap(trackPoints: List<TrackPoint>, imageSize: kotlin.Int): Bitmap? {
        if (trackPoints.isEmpty()) {
            return null
        }
        if (cachedBitmap != null && cachedSize == imageSize) {
            return cachedBitmap
        }
        // This must be set before addPointsToBounds, which divides by cachedSize.
        cachedSize = imageSize
        addPointsToBounds(trackPoints)
        // Scale is 0 when every point projects to the same spot, and negative for sizes under 8.
        // Clearing cachedSize keeps a stale bitmap from being returned for this size.
        if (scale <= 0.0) {
            cachedSize = 0
            return null
        }
        cachedBitmap = Bitmap.createBitmap(imageSize, imageSize, imageConfig)
        val canvas = Canvas(cachedBitmap!!)
        val path = Path()
        var previousPoint: Point? = null
        for (trackPoint in trackPoints) {
            val projectedPoint = projectToPixels(toPlotPoint(trackPoint))
            if (previousPoint == null) {
                path.moveTo(projectedPoint.x.toFloat(), projectedPoint.y.toFloat())
                previousPoint = projectedPoint
            } else if (previousPoint != projectedPoint) {
                path.lineTo(projectedPoint.x.toFloat(), projectedPoint.y.toFloat())
                previousPoint = projectedPoint
            }
        }
        canvas.drawPath(
            path,
            Paint().apply { strokeWidth = 4.0f; isAntiAlias = true; color = EventColors.readVdotShareWorkoutRoute(); alpha = 160; style = Paint.Style.STROKE }
        )
        return cachedBitmap
    }

    // Maps longitude/latitude onto a flat grid
    private fun toPlotPoint(point: TrackPoint): PlotPoint =
        PlotPoint((180 + point.longitude) * 277.77777777777777, (90 - point.latitude) * 555.5555555555555)

    private fun addPointsToBounds(points: List<TrackPoint>) {
        points.forEach { point ->
            val plotPoint = toPlotPoint(point)
            minX = kotlin.math.min(minX, plotPoint.xValue)
            maxX = kotlin.math.max(maxX, plotPoint.xValue)
            minY = kotlin.math.min(minY, plotPoint.yValue)
            maxY = kotlin.math.max(maxY, plotPoint.yValue)
        }
        val widthRange = maxX - minX
        val heightRange = maxY - minY
        // With size 144 and a width range of 272, scale is 2, so minX maps to pixel 4 and maxX to
        // pixel 140. The offset centres the shorter range.
        if (widthRange > heightRange) {
            offsetY = (widthRange - heightRange) / 2
            scale = widthRange / (cachedSize - 8.0f)
        } else {
            offsetX = (heightRange - widthRange) / 2
            scale = heightRange / (cachedSize - 8.0f)
        }
    }

    private fun projectToPixels(point: PlotPoint): Point =
        Point(((offsetX + point.xValue - minX) / scale + 4.0).toInt(), ((offsetY + point.yValue - minY) / scale + 4.0).toInt())

    private class PlotPoint(val xValue: kotlin.Double, val yValue: kotlin.Double) {
        override fun equals(other: Any?): kotlin.Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false
            other as PlotPoint
            return xValue == other.xValue && yValue == other.yValue
        }

        override fun hashCode(): kotlin.Int = (31 * xValue + yValue).hashCode()
    }

    companion object {
    }
}
