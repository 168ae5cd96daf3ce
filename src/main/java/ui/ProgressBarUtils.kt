/*
 * Shows or hides a progress bar; hiding uses GONE, so the bar also gives up its layout space.
 */
package ui

import android.view.View
import android.widget.ProgressBar

object ProgressBarUtils {

    fun show(progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
    }

    fun hide(progressBar: ProgressBar) {
        progressBar.visibility = View.GONE
    }
}
