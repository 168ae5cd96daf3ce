/*
 * Tints a drawable after mutate(), so other drawables sharing its state keep their colour; null is
 * ignored.
 */
package graphics

import android.graphics.drawable.Drawable

object DrawableTint {

    fun tint(drawable: Drawable?, color: Int) {
        drawable?.mutate()?.setTint(color)
    }
}
