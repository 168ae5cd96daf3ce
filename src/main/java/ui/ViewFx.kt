package ui

import android.view.View

/**
 * Fades views in and out; a faded-out view ends hidden.
 */
object ViewFx {

    private const val DURATION_MILLIS = 250L

    fun fadeIn(view: View) {
        view.animate().cancel()
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(DURATION_MILLIS)
    }

    fun fadeOut(view: View) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(DURATION_MILLIS).withEndAction { view.visibility = View.GONE }
    }
}
