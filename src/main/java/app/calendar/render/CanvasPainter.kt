/*
 * Supplies shared Android Canvas drawing helpers for the renderer subclasses: drawables, wrapped
 * and single-line text, filled or stroked rectangles and circles, centred bitmaps and hour
 * markers. The text helpers accept a null canvas and still return the bounding Rect they would
 * cover. Callers use this to run a measuring pass first and then draw at computed positions. Each
 * call builds its own Paint, so no drawing state is shared between calls.
 */
package app.calendar.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.Align
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import app.theme.AppFonts
import app.theme.EventColors
import kotlin.math.min

abstract class CanvasPainter {
    protected fun drawDrawable(canvas: Canvas, drawable: Drawable, x: kotlin.Int, y: kotlin.Int, width: kotlin.Int = 0, height: kotlin.Int = 0) {
        // A width or height of 0 falls back to the drawable's intrinsic size, so drawDrawable(c,
        // d, 20, 5) with a 48x48 drawable covers 20..68 by 5..53.
        drawable.setBounds(x, y, x + (if (width == 0) drawable.intrinsicWidth else width), y + (if (height == 0) drawable.intrinsicHeight else height))
        drawable.draw(canvas)
    }

    protected fun drawLayoutText(
        canvas: Canvas?,
        text: String,
        font: Typeface,
        textSize: kotlin.Float,
        x: kotlin.Int,
        y: kotlin.Int,
        maxWidth: kotlin.Int,
        color: kotlin.Int,
        letterSpacing: kotlin.Float = 0.0f,
        lineSpacing: kotlin.Float = 1.0f
    ): Rect {
        val paint = TextPaint().apply {
            this.color = color
            typeface = font
            this.textSize = textSize
            textAlign = Align.LEFT
            isAntiAlias = true
            if (letterSpacing != 0.0f) {
                this.letterSpacing = letterSpacing
            }
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        }
        // The lineSpacing argument is StaticLayout's spacing multiplier with no extra spacing
        // added, so 0.85f packs wrapped lines tighter than normal.
        val layout = StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacing, 0.0f, false)
        // Each canvas call is null-safe, so a null canvas only measures; save/restore undoes the
        // translate so later drawing is not offset.
        canvas?.save()
        canvas?.translate(x.toFloat(), y.toFloat())
        canvas?.let { layout.draw(it) }
        canvas?.restore()
        // StaticLayout reports the width it was given, so the returned Rect is always maxWidth
        // wide, whatever the actual line lengths are.
        return Rect(x, y, x + layout.width, y + layout.height)
    }

    protected fun drawFilledRect(canvas: Canvas, rect: Rect, color: kotlin.Int, alpha: kotlin.Float) {
        // Passing a zero stroke colour and width makes the stroke branch skip, so only the fill is
        // painted.
        drawFilledAndStrokedRect(canvas, rect, color, alpha, 0, 0.0f)
    }

    protected fun drawFilledAndStrokedRect(
        canvas: Canvas,
        rect: Rect,
        color: kotlin.Int,
        alpha: kotlin.Float,
        strokeColor: kotlin.Int,
        strokeWidth: kotlin.Float
    ) {
        // A colour of 0 or a non-positive alpha skips the fill; the float alpha maps to 0..255, so
        // 0.7f becomes 178.
        if (color != 0 && alpha > 0.0f) {
            canvas.drawRect(rect, Paint().apply {
                this.color = color
                this.alpha = (alpha * 255).toInt()
                style = Paint.Style.FILL
                isAntiAlias = true
            })
        }
        if (strokeColor != 0 && strokeWidth > 0.0f) {
            canvas.drawRect(rect, Paint().apply {
                this.color = strokeColor
                this.strokeWidth = strokeWidth
                style = Paint.Style.STROKE
                isAntiAlias = true
            })
        }
    }

    /**
     * The bitmap is drawn at its own size without scaling and centred by integer halving. A 100 px
     * bitmap in a 144 px rect starts 22 px in; a bitmap larger than the rect spills past its
     * edges.
     */
    fun drawBitmapCentered(canvas: Canvas, bitmap: Bitmap?, inRect: Rect) {
        bitmap ?: return
        val sourceRect = Rect(0, 0, bitmap.width, bitmap.height)
        val x = inRect.left + (inRect.width() - sourceRect.width()) / 2
        val y = inRect.top + (inRect.height() - sourceRect.height()) / 2
        canvas.drawBitmap(
            bitmap,
            sourceRect,
            Rect(x, y, x + bitmap.width, y + bitmap.height),
            null
        )
    }

    /**
     * Single-line label with a fixed font, 38 px size and colour, top-left anchored at (x, y).
     */
    protected fun drawLabel(canvas: Canvas?, text: String, x: kotlin.Int, y: kotlin.Int): Rect =
        drawAlignedText(canvas, text, AppFonts.getSfProBlackItalic(), 38.0f, x, y, EventColors.readVdotShareSummaryText(), Align.LEFT, VerticalAlign.TOP, -0.0f)

    protected fun drawAlignedText(
        canvas: Canvas?,
        text: String,
        font: Typeface,
        textSize: kotlin.Float,
        x: kotlin.Int,
        y: kotlin.Int,
        color: kotlin.Int,
        textAlign: Align = Align.LEFT,
        verticalAlign: VerticalAlign = VerticalAlign.TOP,
        letterSpacing: kotlin.Float = 0.0f
    ): Rect {
        // Only the text before the first tab is drawn; a tab shifts it right by textSize pixels,
        // so "A\tB" at size 38 draws "A" 38 px right of x.
        val hasTab = text.contains('\t')
        val drawText = text.substringBefore('\t')
        val paint = TextPaint().apply {
            this.color = color
            typeface = font
            this.textSize = textSize
            this.textAlign = textAlign
            isAntiAlias = true
            if (letterSpacing != 0.0f) {
                this.letterSpacing = letterSpacing
            }
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        }
        val bounds = Rect()
        // getTextBounds measures relative to the baseline origin, so bounds.top is negative for
        // glyphs above the baseline.
        paint.getTextBounds(drawText, 0, drawText.length, bounds)
        val drawX = if (hasTab) {
            val tabOffset = (textSize * 1.0f).toInt()
            bounds.right += tabOffset
            x + tabOffset
        } else {
            x
        }
        // Subtracting bounds.top puts the top of the ink at y; with top -28 the baseline lands at
        // y + 28.
        val drawY = y - bounds.top
        val textWidth = bounds.width()
        val textHeight = bounds.height()
        val textX = when (textAlign) {
            // For LEFT, subtracting bounds.left makes the ink start exactly at drawX; CENTER and
            // RIGHT pass drawX unchanged to the paint's own alignment.
            Align.LEFT -> drawX - bounds.left
            Align.CENTER -> drawX
            Align.RIGHT -> drawX
        }
        var baselineY = drawY
        if (verticalAlign == VerticalAlign.CENTER) {
            // CENTER moves the baseline up by half the ascent, so with top -28 the baseline is y +
            // 14 and the ink roughly straddles y; BOTTOM is handled like TOP.
            baselineY = y - bounds.top / 2
        }
        canvas?.drawText(drawText, textX.toFloat(), baselineY.toFloat(), paint)
        // Because bounds.height() minus bounds.bottom equals -bounds.top, the LEFT and CENTER
        // rects start at the ink top. The RIGHT rect is just the bounds size placed at the
        // original (x, y).
        return when (textAlign) {
            Align.LEFT -> Rect(
                drawX,
                baselineY - (textHeight - bounds.bottom),
                drawX + bounds.width(),
                baselineY - (textHeight - bounds.bottom) + bounds.height()
            )
            Align.CENTER -> Rect(
                drawX - textWidth / 2 - bounds.left / 2,
                baselineY - (textHeight - bounds.bottom),
                drawX - textWidth / 2 - bounds.left / 2 + bounds.width(),
                baselineY - (textHeight - bounds.bottom) + bounds.height()
            )
            Align.RIGHT -> Rect(x, y, x + bounds.width(), y + bounds.height())
        }
    }

    protected fun drawCircle(
        canvas: Canvas,
        x: kotlin.Float,
        y: kotlin.Float,
        size: kotlin.Float,
        color: kotlin.Int,
        alpha: kotlin.Double,
        strokeColor: kotlin.Int,
        strokeWidth: kotlin.Float
    ) {
        // Here size is the outer diameter including the stroke. Size 40 with stroke 4 gives centre
        // x + 20 and radius 18, so the stroke band (16..20) stays inside the size box.
        val areaSize = size - strokeWidth
        canvas.drawCircle(
            x + strokeWidth / 2 + areaSize / 2,
            y + strokeWidth / 2 + areaSize / 2,
            areaSize / 2,
            Paint().apply {
                this.color = color
                // The fill is always drawn, with alpha given as a 0..1 double; only the stroke
                // depends on strokeWidth.
                this.alpha = (alpha * 255).toInt()
                style = Paint.Style.FILL
                isAntiAlias = true
            }
        )
        if (strokeWidth > 0.0f) {
            canvas.drawCircle(
                x + strokeWidth / 2.0f + areaSize / 2.0f,
                y + strokeWidth / 2.0f + areaSize / 2.0f,
                areaSize / 2.0f,
                Paint().apply {
                    this.color = strokeColor
                    this.strokeWidth = strokeWidth
                    // The stroke is forced fully opaque, independent of the fill's alpha.
                    this.alpha = 255
                    style = Paint.Style.STROKE
                    isAntiAlias = true
                }
            )
        }
    }

    /**
     * Draws a filled dial with a small dot on its rim at the hour position. For size 80 the dot is
     * 10 px with its centre 40 px above the middle, and hour 3 rotates it 90° to the right side.
     * save/restore confines the translate and rotate to this call.
     */
    protected fun drawHourMarker(canvas: Canvas, hour: kotlin.Int, x: kotlin.Float, y: kotlin.Float, size: kotlin.Float, color: kotlin.Int, alpha: kotlin.Double, handColor: kotlin.Int) {
        canvas.save()
        drawCircle(canvas, x, y, size, color, alpha, 0, 0.0f)
        val centerOffset = size / 2
        val handSize = size / 8
        val centerX = x + centerOffset
        val centerY = y + centerOffset
        val handOffset = handSize / 2
        canvas.translate(centerX, centerY)
        canvas.rotate((360f * hour / 12.0).toFloat())
        drawCircle(canvas, -handOffset, -(centerOffset + handOffset), handSize, handColor, 1.0, 0, 0.0f)
        canvas.restore()
    }

    /**
     * Used to size square images so they fit inside rect.
     */
    protected fun minSideLength(rect: Rect): kotlin.Int {
        return min(rect.width(), rect.height())
    }

    companion object {
    }

    /**
     * In drawAlignedText only CENTER changes placement.
     */
    enum class VerticalAlign(private val nativeValue: kotlin.Int) {
        TOP(0),
        CENTER(1),
        BOTTOM(2)
    }
}
