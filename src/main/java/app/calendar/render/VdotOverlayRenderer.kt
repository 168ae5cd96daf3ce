/*
 * Paints a VDOT badge in the top-right corner of a canvas. First comes a level-coloured marker
 * with a 70% white fill, drawn through the inherited drawHourMarker. Then the score with one
 * decimal, a "VDOT" label above it and, for positive levels, a level label below it. drawOverlay
 * draws nothing for scores of zero or less. Otherwise it draws the marker first so the text lands
 * on top.
 */
package app.calendar.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.theme.AppFonts
import app.theme.EventColors

class VdotOverlayRenderer : CanvasPainter(), OverlayDrawer {

    private val regularTypeface = AppFonts.getSfPro()
    private val boldTypeface = AppFonts.getSfProBlack()

    private fun drawLevelBox(canvas: Canvas, level: Int) {
        val boxWidth = 240f
        val margin = 20f

        val levelColor = EventColors.levelColor(level)
        // Right-aligned with a 20 px margin: on a 1080-wide canvas, x = 1080 - 20 - 240 = 820 and
        // y = 20.
        val x = canvas.width - margin - boxWidth
        val y = margin
        val fillColor = Color.WHITE
        val fillAlpha = 0.7

        drawHourMarker(
            canvas,
            level,
            x,
            y,
            boxWidth,
            fillColor,
            fillAlpha,
            levelColor
        )
    }

    private fun drawVdotText(canvas: Canvas, vdotScore: Double, level: Int) {
        // Formats with the default locale, then swaps a comma for a point, so 52.34 becomes "52.3"
        // even where the locale writes "52,3".
        val vdotText = String.format("%.1f", vdotScore).replace(",", ".")
        val levelText = "LVL $level"

        val verticalGap = 25
        // The text column is centred 140 px from the right edge and 140 px down; on a 1080-wide
        // canvas that is x = 940.
        val centerX = canvas.width - 140
        val textSize = 72f
        val centerY = 140
        val scoreColor = Color.BLACK
        val scoreAlign = Paint.Align.CENTER
        val scoreVAlign = VerticalAlign.CENTER

        val scoreBounds = drawAlignedText(
            canvas,
            vdotText,
            boldTypeface,
            textSize,
            centerX,
            centerY,
            scoreColor,
            scoreAlign,
            scoreVAlign
        )
        // Both labels are placed from the measured score bounds: "VDOT" 25 px above the score's
        // top and the level 25 px below its bottom, so the stack follows the score's size.
        drawAlignedText(
            canvas,
            "VDOT",
            regularTypeface,
            30f,
            centerX,
            scoreBounds.top - verticalGap,
            Color.BLACK,
            Paint.Align.CENTER,
            VerticalAlign.CENTER
        )

        // The level label is skipped for levels of zero or less, but the marker is still drawn
        // with that level's colour.
        if (level > 0) {
            drawAlignedText(
                canvas,
                levelText,
                regularTypeface,
                30f,
                centerX,
                scoreBounds.bottom + verticalGap,
                Color.BLACK,
                Paint.Align.CENTER,
                VerticalAlign.CENTER
            )
        }
    }

    override fun drawOverlay(canvas: Canvas, vdotScore: Double, level: Int) {
        // A score of zero or less draws neither the marker nor the text.
        if (vdotScore <= 0) return

        drawLevelBox(canvas, level)
        drawVdotText(canvas, vdotScore, level)
    }

    companion object
}
