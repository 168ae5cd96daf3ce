/*
 * Drives the shareWorkout channel end to end. A call with a 200×200 single-colour PNG and workout
 * details starts ShareWorkoutActivity. The test launches that activity, checks its preview bitmap
 * pixel by pixel, shares it, picks a chooser target and expects onWorkoutShared back on Dart.
 * NATIVE graphics mode makes Robolectric draw real pixels, which the getPixel checks rely on.
 */
package share

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import com.cydalia.cydalia_workouts.activities.share_workout.ShareWorkoutActivity
import com.runsmartproject.calendar.R
import dartside.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareWorkoutChannelTest {

    private val channel = "flutter.native/shareWorkout"
    /**
     * The opaque fill colour of the input PNG; bare areas of the preview must equal it exactly.
     */
    private val base = 0xFF203040.toInt()

    /**
     * PNG is lossless, so the colour decodes back exactly.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(base) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * putAll runs after the defaults, so each change replaces the value under its key; for example
     * args("imageData" to null) drops the image.
     */
    private fun args(vararg changes: Pair<String, Any?>) = hashMapOf<String, Any?>(
        "imageData" to png(), "eventType" to 2, "eventTitle" to "Race", "vdotScore" to 52.3, "vdotLevel" to 3,
        "vdotOptionTitle" to "Show VDOT", "raceName" to "City 10K", "moreSetsCount" to 0,
        "summaryRows" to arrayListOf(hashMapOf("name" to "Time", "value" to "42:10"), hashMapOf("name" to "Pace", "value" to "4:13")),
        "trackPoints" to arrayListOf(point(52.0, 13.0), point(52.0, 13.01), point(52.01, 13.01))
    ).apply { putAll(changes) }

    private fun point(latitude: Double, longitude: Double) = hashMapOf("latitude" to latitude, "longitude" to longitude)

    /** The base colour under the card's 70% white. */
    private fun whitened(pixel: Int) = Color.red(pixel) > 170 && Color.blue(pixel) > 170

    /**
     * Strongly red: red above 200 and more than 70 above green.
     */
    private fun isRoute(pixel: Int) = Color.red(pixel) > 200 && Color.red(pixel) - Color.green(pixel) > 70

    @Test
    fun shareWorkoutOpensTheScreenThatRendersTheImageAndReportsWhereItWasShared() {
        val dart = DartSide()
        assertEquals(DartSide.Reply.Success(true), dart.call(channel, "shareWorkout", args()))
        assertEquals(ShareWorkoutActivity::class.java.name, dart.startedIntents.single().component!!.className)
        val screen = dart.launchLastStarted()
        val preview = { (screen.findViewById<ImageView>(R.id.preview_image)!!.drawable as BitmapDrawable).bitmap }
        assertEquals(base, preview().getPixel(940, 40))

        screen.findViewById<Switch>(R.id.vdot_switch)!!.isChecked = true
        val image = preview()
        // The preview is 1080 wide although the input was 200.
        assertEquals(1080, image.width)
        // The card: 70% white from the left edge up to 60 px above the bottom, the black icon at x 20.
        assertTrue(whitened(image.getPixel(5, 1015)))
        assertEquals(base, image.getPixel(5, 1025))
        // Dark enough to be the black icon.
        assertTrue(Color.red(image.getPixel(40, 940)) < 40)
        // The route sits in the card's last 164 px, left of a 20 px margin (the icon column ends at 208).
        val cardRight = (0 until 1080).first { !whitened(image.getPixel(it, 1017)) }
        // Copies rows 850 to 1019, 170 rows of 1080 pixels each.
        val band = IntArray(1080 * 170).also { image.getPixels(it, 0, 1080, 0, 850, 1080, 170) }
        // The index modulo 1080 is the x coordinate, and x below 208 is skipped as the icon
        // column.
        val route = band.indices.filter { it % 1080 >= 208 && isRoute(band[it]) }.map { it % 1080 }
        assertTrue(route.size > 50)
        // For example, if cardRight were 700, every route x would have to lie from 536 to 679.
        assertTrue(route.all { it in cardRight - 164 until cardRight - 20 })
        // The VDOT box: a 70% white circle of 240 px at the top right, its level-3 dot at 3 o'clock.
        assertTrue(whitened(image.getPixel(940, 40)))
        // The exact colour of the level-3 dot is asserted at this pixel.
        assertEquals(0xFF009688.toInt(), image.getPixel(1058, 140))

        screen.findViewById<Button>(R.id.share_button)!!.performClick()
        dart.settle()
        assertEquals(Intent.ACTION_CHOOSER, dart.startedIntents.last().action)
        // Sends the chooser's result IntentSender with the chosen component. The reported
        // destination is only its package.
        dart.choose("com.example.chat/.ShareActivity")
        // single() also requires that this is the only call native code made to Dart in the test.
        assertEquals(DartSide.DartCall(channel, "onWorkoutShared", hashMapOf("eventType" to 2, "destination" to "com.example.chat")),
            dart.dartCalls.single())
    }

    @Test
    fun aMissingOrUndecodableImageOrAnUnknownEventTypeRepliesTheErrorAndStartsNothing() {
        val dart = DartSide()
        // A null image, three bytes that do not decode, and an unknown eventType each get the same
        // error. One DartSide serves all three, so startedIntents covers every attempt.
        for (bad in listOf(args("imageData" to null), args("imageData" to byteArrayOf(1, 2, 3)), args("eventType" to 99))) {
            assertEquals(DartSide.Reply.Error("5", "Invalid Args"), dart.call(channel, "shareWorkout", bad))
        }
        assertTrue(dart.startedIntents.isEmpty())
    }
}
