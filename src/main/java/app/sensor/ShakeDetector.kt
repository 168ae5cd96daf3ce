/*
 * Turns sensor events into shake callbacks for one optional listener. It must be registered with a
 * SensorManager elsewhere, and it keeps no state besides that listener.
 */
package app.sensor

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class ShakeDetector : SensorEventListener {
    private var listener: OnShakeListener? = null

    fun setListener(listener: OnShakeListener?) {
        this.listener = listener
    }

    override fun onSensorChanged(event: SensorEvent) {
        // With no listener set, events are ignored without computing anything.
        listener?.let { l ->
            val (ax, ay, az) = event.values
            // 将加速度换算为 g 值，合力超过 2.3g 视为摇晃
            val gX = (ax / SensorManager.GRAVITY_EARTH).toDouble()
            val gY = (ay / SensorManager.GRAVITY_EARTH).toDouble()
            val gZ = (az / SensorManager.GRAVITY_EARTH).toDouble()
            // At rest the magnitude is about 1g, so only a sharp jolt passes 2.3.
            if ((gX * gX + gY * gY + gZ * gZ).let { Math.sqrt(it) } > 2.3) {
                l.onShake()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    interface OnShakeListener {
        fun onShake()
    }

    companion object
}
