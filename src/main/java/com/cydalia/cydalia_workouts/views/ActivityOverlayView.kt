/*
 * Inflates an overlay layout into itself, tints its spinner with the theme accent, and marks
 * itself clickable so touches stop at the overlay instead of reaching views beneath. showStatus
 * resets the spinner, sets the label and shows the overlay. hide either fades the overlay and
 * spinner out through ViewFx or sets the overlay gone and transparent at once.
 */
package com.cydalia.cydalia_workouts.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.runsmartproject.calendar.R
import graphics.DrawableTint
import ui.ThemeColors
import ui.ViewFx

/**
 * Clickable overlay showing an activity indicator and a status label.
 */
class ActivityOverlayView(context: Context?, attrs: AttributeSet?) : FrameLayout(context!!, attrs) {

    private lateinit var activityIndicatorView: ProgressBar
    private lateinit var statusLabel: TextView

    init {
        initViews()
    }

    private fun initViews() {
        View.inflate(getContext(), R.layout.content_activity_overlay_view, this)
        isClickable = true
        // The not-null assertions throw during construction if the inflated layout lacks either
        // id.
        activityIndicatorView = findViewById(R.id.activityIndicator)!!
        statusLabel = findViewById(R.id.statusLabel)!!
        activityIndicatorView.run {
            DrawableTint.tint(indeterminateDrawable, ThemeColors.accent())
        }
    }

    /** Hides the overlay, animated or at once. */
    fun hide(animated: Boolean) {
        if (animated) {
            ViewFx.fadeOut(this)
            ViewFx.fadeOut(activityIndicatorView)
        } else {
            visibility = GONE
            alpha = 0f
        }
    }

    /** Shows the overlay with the given status text, animated or at once. */
    fun showStatus(animated: Boolean, text: String?) {
        // The spinner is restored on every show because an animated hide fades it out separately
        // from the overlay.
        activityIndicatorView.visibility = VISIBLE
        activityIndicatorView.alpha = 1f
        statusLabel.text = text
        if (animated) {
            ViewFx.fadeIn(this)
        } else {
            visibility = VISIBLE
            alpha = 1f
        }
    }
}
