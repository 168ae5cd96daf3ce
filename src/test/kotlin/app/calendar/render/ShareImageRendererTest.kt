/*
 * Robolectric tests of the share-image renderers that assert on pixels of ARGB bitmaps. The
 * helpers classify pixels as whitened when both red and blue are high, find the card's right edge
 * by scanning a fixed row and its top edge by scanning a fixed column, and count strongly red
 * route pixels within a band. The tests compare these measurements across render options, map
 * sizes and text lengths.
 */
package app.calendar.render

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import app.core.AppContextHolder
import app.model.ActivityType
import app.model.NameValue
import app.model.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Robolectric actually rasterise drawing, which the pixel checks depend
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareImageRendererTest {

    /**
     * Colour every test bitmap is filled with before drawing.
     */
    private val base = 0xFF203040.toInt()
    private val rows = listOf(NameValue("Time", "42:10"), NameValue("Pace", "4:13"))
    /**
     * Four points that return to the first, giving one 0.01-degree leg along each coordinate and a
     * diagonal back to the start.
     */
    private val route = listOf(TrackPoint(52.0, 13.0), TrackPoint(52.0, 13.01), TrackPoint(52.01, 13.01), TrackPoint(52.0, 13.0))

    @Before
    fun attach() = AppContextHolder.attach(RuntimeEnvironment.getApplication(), true)

    /**
     * Square bitmap pre-filled with base; the default 1080 matches the fixed scan ranges of the
     * helpers below.
     */
    private fun image(size: Int = 1080) = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(base) }

    /**
     * Green is not checked, so any pixel with red and blue both above 170 counts as whitened.
     */
    private fun whitened(pixel: Int) = Color.red(pixel) > 170 && Color.blue(pixel) > 170

    /** The card is 70% white from the left edge; its bottom row shows its width. */
    private fun cardRight(image: Bitmap) = (0 until 1080).first { !whitened(image.getPixel(it, 1017)) }

    /**
     * Scans column 5 downward; first throws NoSuchElementException if no pixel in that column is
     * whitened.
     */
    private fun cardTop(image: Bitmap) = (0 until 1080).first { whitened(image.getPixel(5, it)) }

    /**
     * Reads rows 850 to 1019 and counts pixels at column 208 or beyond whose red is above 200 and
     * at least 71 above green.
     */
    private fun routePixels(image: Bitmap) = IntArray(1080 * 170).also { image.getPixels(it, 0, 1080, 0, 850, 1080, 170) }
        .withIndex().count { (i, p) -> i % 1080 >= 208 && Color.red(p) > 200 && Color.red(p) - Color.green(p) > 70 }

    @Test
    fun trackOffDrawsTheSummaryOnlyAndMapOffDrawsNoRoute() {
        // The same renderer produces all three outputs, so only RenderOptions differ between them.
        val renderer = ShareImageRenderer(Robolectric.buildActivity(Activity::class.java).get(), image(100), ActivityType.Race,
            "Race", 52.3, 3, rows, route, "City 10K", 0, emptyList())
        val full = renderer.renderOutput(RenderOptions())
        val mapOff = renderer.renderOutput(RenderOptions().apply { mapEnabled = false })
        // More than 50 red pixels shows the route was drawn; with the map off, none are.
        assertTrue(routePixels(full) > 50)
        assertEquals(0, routePixels(mapOff))
        // Turning the map off narrows the card by exactly 164 px.
        assertEquals(cardRight(full) - 164, cardRight(mapOff))
        // Without the track the card holds the icon alone: 184 px wide, 160 px tall.
        val summary = renderer.renderOutput(RenderOptions().apply { trackEnabled = false })
        assertEquals(184, cardRight(summary))
        // The card top lands at 1080 minus a 60 px bottom gap minus the 160 px card height, which
        // is 860.
        assertEquals(1080 - 60 - 160, cardTop(summary))
    }

    @Test
    fun trackMapRendererDrawsNothingWithoutPointsAndFitsARouteIntoTheSquare() {
        val renderer = TrackMapRenderer(Bitmap.Config.ARGB_8888)
        // An empty route gives null rather than a blank bitmap.
        assertNull(renderer.renderMap(emptyList(), 144))
        // 0.01 degrees north spans twice the plot units of 0.01 degrees east: the north leg fills
        // 136 px, the east leg 68 px, centred; the loop closes back to its start.
        val map = renderer.renderMap(route, 144)!!
        assertEquals(144, map.width)
        // With the east leg 68 px wide centred in 144, x runs from 38 to 106 and y from 4 to 140;
        // the samples are the midpoints of the east leg, the north leg and the diagonal from
        // (106,4) to (38,140), each drawn at alpha 160.
        for ((x, y) in listOf(72 to 140, 106 to 72, 72 to 72)) assertEquals(160, Color.alpha(map.getPixel(x, y)))
        // (90,120) lies inside the triangle and (20,140) left of it; both stay fully transparent,
        // so the loop is stroked, not filled.
        assertEquals(0, map.getPixel(90, 120))
        assertEquals(0, map.getPixel(20, 140))
        // A second size centres the route afresh: the north leg runs at 16 + 32 + 4 px.
        assertEquals(160, Color.alpha(renderer.renderMap(route, 72)!!.getPixel(52, 60)))
    }

    @Test
    fun theVdotOverlayDrawsNothingForAScoreOfZeroOrLess() {
        // A newly created bitmap is fully transparent, so any drawn pixel reads non-zero.
        val image = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888)
        VdotOverlayRenderer().drawOverlay(Canvas(image), 0.0, 3)
        VdotOverlayRenderer().drawOverlay(Canvas(image), -1.0, 3)
        // Scores of 0 and -1 leave every pixel at 0.
        assertTrue(IntArray(1080 * 1080).also { image.getPixels(it, 0, 1080, 0, 0, 1080, 1080) }.all { it == 0 })
        VdotOverlayRenderer().drawOverlay(Canvas(image), 0.1, 3)
        // A score just above zero draws, covering the pixel near the top-right corner.
        assertTrue(image.getPixel(940, 40) != 0)
    }

    @Test
    fun aLongRaceNameWrapsWithin660Px() {
        val short = image().also { RaceInfoRenderer().draw(Canvas(it), ActivityType.Race, rows, "City 10K", emptyList(), null) }
        val long = image().also {
            RaceInfoRenderer().draw(Canvas(it), ActivityType.Race, rows, "The Annual International Riverside Half Marathon Championship", emptyList(), null)
        }
        // The long name's card ends at 888: a 208 px start, the 660 px text width and another 20
        // px.
        assertEquals(208 + 660 + 20, cardRight(long))
        // Wrapping adds lines, so the long name's card top sits more than 30 px higher.
        assertTrue(cardTop(long) < cardTop(short) - 30)
    }
}
