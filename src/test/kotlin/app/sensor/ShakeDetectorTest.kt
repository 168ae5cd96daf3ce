/*
 * Feeds accelerometer events built with Robolectric shadows into ShakeDetector and counts onShake
 * calls, checking that only a sample whose acceleration magnitude exceeds 2.3 g reaches the
 * listener.
 */
package app.sensor

import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {

    @Test
    fun onlyASampleAbove2_3gCallsTheListener() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        fun sample(x: Float, y: Float, z: Float) =
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, z)).build()
        var shakes = 0
        val detector = ShakeDetector()

        // This sample comes before any listener is set, so it passes without error and is never
        // counted.
        detector.onSensorChanged(sample(20f, 10f, 9.81f))
        detector.setListener(object : ShakeDetector.OnShakeListener {
            override fun onShake() { shakes++ }
        })
        detector.onSensorChanged(sample(0f, 0f, 9.81f))
        detector.onSensorChanged(sample(20f, 0f, 9.81f)) // 2.27 g
        assertEquals(0, shakes)
        // sqrt(20² + 10² + 9.81²) ≈ 24.42 m/s², and 24.42 / 9.81 ≈ 2.49 g, above the 2.3 g limit.
        detector.onSensorChanged(sample(20f, 10f, 9.81f)) // 2.49 g
        assertEquals(1, shakes)
    }
}
