/*
 * Draws a summary card near the bottom-left of a canvas, with a share icon, an optional route
 * thumbnail, the race name and one label per summary row. draw first measures everything by
 * calling the same text helpers with a null canvas, then sizes the card from those measurements.
 * After that it fills the card and draws the icon, the map, the name and the rows in that order.
 * The measuring and drawing paths use matching spacing constants (8 px gaps, a 40 px minimum row
 * height), so changes must be made in both.
 */
package app.calendar.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint.Align
import android.graphics.Rect
import androidx.core.content.res.ResourcesCompat
import app.core.AppContextHolder
import app.model.ActivityType
import app.model.NameValue
import app.model.TrackPoint
import app.theme.AppFonts
import app.theme.EventColors
import com.runsmartproject.calendar.R

class RaceInfoRenderer : CanvasPainter(), CardDrawer {
    private fun drawShareIcon(canvas: Canvas, rect: Rect, activityType: ActivityType) {
        // Opaque white, filled at 70% alpha.
        drawFilledRect(canvas, rect, Color.WHITE, 0.7f)
        // If the icon resource cannot be loaded, the card keeps its fill but gets no icon or
        // accent circle.
        val drawable = ResourcesCompat.getDrawable(AppContextHolder.getContext().getResources(), R.drawable.share_v_black, null) ?: return
        val y = rect.top + (rect.height() - drawable.getIntrinsicHeight()) / 2
        drawDrawable(canvas, drawable, 20, y)
        // The 40 px accent circle overlaps the icon's bottom-right corner. A 100 px icon at x 20
        // puts the circle at x 82 and 40 px above the icon's bottom edge.
        val x = drawable.getIntrinsicWidth() + 20 - 40 + 2.0
        val accentY = y + drawable.getIntrinsicHeight() - 40
        val accentColor = EventColors.colorFor(activityType)
        drawCircle(canvas, x.toFloat(), accentY.toFloat(), 40.0f, accentColor, 1.0, accentColor, 0.0f)
    }

    private fun drawRaceName(canvas: Canvas?, raceName: String?, x: kotlin.Int, y: kotlin.Int): Rect {
        // An empty Rect has height 0, which callers treat as "no name" and use to skip the gap
        // below it.
        if (raceName.isNullOrEmpty()) {
            return Rect()
        }
        val sfProBlackItalic = AppFonts.getSfProBlackItalic()
        var textSize = 38.0f
        val letterSpacing: kotlin.Float = 0.0f
        val titleColor = EventColors.readVdotShareSummaryValue()
        // This is a measuring pass only, with a null canvas; names 660 px or wider at size 38
        // switch to size 36 and wrap.
        val measuredRect = drawAlignedText(null, raceName, sfProBlackItalic, textSize, 0, 0, titleColor, Align.LEFT, VerticalAlign.TOP, 0.0f)
        val isLongTitle = measuredRect.width() >= 660
        if (isLongTitle) {
            textSize = 36.0f
        }
        val raceInfoFont = AppFonts.getSfProBlackItalic()
        val raceNameColor = EventColors.readVdotShareSummaryText()
        // Short names fit on one line; longer ones wrap within 660 px
        return if (!isLongTitle) {
            drawAlignedText(canvas, raceName, raceInfoFont, textSize, x, y, raceNameColor, Align.LEFT, VerticalAlign.TOP, letterSpacing)
        } else {
            // The wrapped branch returns a Rect that is exactly 660 wide, which then drives the
            // card width.
            drawLayoutText(canvas, raceName, raceInfoFont, textSize, x, y, 660, raceNameColor, letterSpacing, 0.85f)
        }
    }

    private fun drawRows(canvas: Canvas, x: kotlin.Int, y: kotlin.Int, rows: List<NameValue>) {
        // The fold carries the running y. Each row draws only its value, and the next row starts
        // max(height, 40) + 8 below, so a 30 px label advances 48.
        rows.fold(y) { currentY, row ->
            val drawnRect = drawLabel(canvas, row.value, x, currentY)
            val labelHeight = kotlin.math.max(drawnRect.height(), 40)
            currentY + labelHeight + 8
        }
    }

    private fun measureContentHeight(rows: List<NameValue>, raceNameRect: Rect): kotlin.Int {
        var height = when {
            raceNameRect.height() > 0 -> raceNameRect.height() + 8
            else -> 0
        }
        rows.forEach { row ->
            val rect = drawLabel(null, row.value, 0, 0)
            height += kotlin.math.max(rect.height(), 40)
        }
        // Matches drawRows and draw: a 45 px name with two 40 px rows gives 53 + 80 + 8 = 141.
        // With no rows the -8 cancels the name gap, leaving 45.
        return height + 8 * (rows.size - 1)
    }

    private fun measureContentWidth(rows: List<NameValue>, raceNameRect: Rect): kotlin.Int {
        var width = raceNameRect.width()
        rows.forEach { row ->
            width = kotlin.math.max(width, drawLabel(null, row.value, 0, 0).width())
        }
        return width
    }

    /**
     * A 208 px left column holds the icon, with 20 px of right padding and another 164 px when a
     * map is shown. Height has a minimum of 160 and 16 px padding above and below, and the card
     * sits 60 px above the canvas bottom.
     */
    override fun draw(canvas: Canvas, eventType: ActivityType, summaryRows: List<NameValue>, raceName: String, trackPoints: List<TrackPoint>, mapRenderer: MapRenderer?) {
        val raceNameRect = drawRaceName(null, raceName, 0, 0)
        val contentWidth = measureContentWidth(summaryRows, raceNameRect)
        val contentHeight = measureContentHeight(summaryRows, raceNameRect)
        val mapRendererReady = !(trackPoints.isEmpty() || mapRenderer == null)
        val cardHeight = kotlin.math.max(160, contentHeight + 32)
        var cardWidth = if (contentWidth == 0) {
            184
        } else {
            contentWidth + 208 + 20
        }
        if (mapRendererReady) {
            cardWidth += 164
        }
        val cardTop = canvas.getHeight() - 60 - cardHeight
        val cardRect = Rect(0, cardTop, 0 + cardWidth, cardHeight + cardTop)
        drawShareIcon(canvas, cardRect, eventType)
        if (mapRendererReady) {
            // The map slot is 144 px wide, inset 20 px from the card's right edge and 8 px top and
            // bottom; the map is rendered square at the slot's shorter side.
            val mapLeft = cardRect.right - 20 - 144
            val mapTop = cardRect.top + 8
            val mapRect = Rect(mapLeft, mapTop, mapLeft + 144, mapTop + cardRect.height() - 16)
            drawBitmapCentered(canvas, mapRenderer?.renderMap(trackPoints, minSideLength(mapRect)), mapRect)
        }
        val contentX = cardRect.left + 208
        // Centres the measured content block vertically in the card.
        val contentY = cardRect.top + (cardHeight - contentHeight) / 2
        val raceRect = drawRaceName(canvas, raceName, contentX, contentY)
        val rowY = if (raceRect.height() > 0) {
            contentY + raceRect.height() + 8
        } else {
            contentY
        }
        drawRows(canvas, contentX, rowY, summaryRows)
    }

    companion object {
    }
}
