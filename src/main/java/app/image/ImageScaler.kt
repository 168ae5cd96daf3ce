package app.image

import android.graphics.Bitmap

object ImageScaler {

    /**
     * A new bitmap of exactly width x height, filtered while scaling.
     */
    fun scale(bitmap: Bitmap, width: Int, height: Int): Bitmap =
        Bitmap.createScaledBitmap(bitmap, width, height, true)
}
