/*
 * newIntent stores the renderer in the companion, and onCreate takes it back. onCreate then ties
 * three switches to one RenderOptions and re-renders the preview on every change. share() writes
 * the full render to a PNG in the cache directory and offers it through a chooser. The chooser
 * fires a broadcast that sharedReceiver turns into a report to ShareWorkoutChannel, carrying the
 * event type and the picked package. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.cydalia.cydalia_workouts.activities.share_workout

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.calendar.render.ImageRenderer
import app.calendar.render.RenderOptions
import app.model.ActivityType
import app.sync.mapping.LogTag
import com.runsmartproject.calendar.R
import share.ShareWorkoutChannel
import java.io.File

/**
 * Shows the rendered share image, lets the user switch its parts on and off, and shares it as a
 * PNG; the app the user picks in the chooser is reported to Dart.
 */
class ShareWorkoutActivity : AppCompatActivity() {

    companion object {
        /**
         * The action of the chooser's callback broadcast and of the receiver's filter; the two
         * must stay equal.
         */
        private const val WORKOUT_SHARED = "com.runsmartproject.calendar.WORKOUT_SHARED"

        /** A renderer cannot travel inside an Intent, so the next screen takes it from here. */
        private var pendingRenderer: ImageRenderer? = null

        fun newIntent(activity: Activity, eventType: ActivityType, vdotOptionTitle: String, renderer: ImageRenderer): Intent {
            // Each call overwrites the stored renderer, so the latest one wins if two intents are
            // built before a screen starts.
            pendingRenderer = renderer
            return Intent(activity, ShareWorkoutActivity::class.java)
                .putExtra("EventType", eventType.rawValue)
                .putExtra("VdotOptionTitle", vdotOptionTitle)
        }
    }

    /**
     * Looked up lazily, so none of these views may be read before setContentView.
     */
    private val previewImage: ImageView by LogTag.bindView(this, R.id.preview_image)
    private val trackSwitch: Switch by LogTag.bindView(this, R.id.track_switch)
    private val mapSwitch: Switch by LogTag.bindView(this, R.id.map_switch)
    private val vdotSwitch: Switch by LogTag.bindView(this, R.id.vdot_switch)
    private val shareButton: Button by LogTag.bindView(this, R.id.share_button)

    /**
     * One options object, changed by the switches and read by both the preview render and the
     * share render.
     */
    private val options = RenderOptions()
    private lateinit var renderer: ImageRenderer
    private lateinit var eventType: ActivityType

    // The chooser names the picked app through the callback that share() hands it.
    private val sharedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a chosen component reports nothing.
            val destination = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT) ?: return
            ShareWorkoutChannel.getInstance()?.sendWorkoutShared(eventType, destination.packageName)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_workout)
        // From API 33 the receiver is registered as not exported, so only broadcasts from within
        // this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(sharedReceiver, IntentFilter(WORKOUT_SHARED), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(sharedReceiver, IntentFilter(WORKOUT_SHARED))
        }
        // The receiver is already registered at this point; finish() still leads to onDestroy,
        // which unregisters it.
        renderer = pendingRenderer ?: return finish()
        // A missing extra gives -1, and when fromRawValue returns null the screen closes.
        eventType = ActivityType.fromRawValue(intent.getIntExtra("EventType", -1)) ?: return finish()

        trackSwitch.visibility = if (renderer.hasTrackPoints()) View.VISIBLE else View.GONE
        vdotSwitch.text = intent.getStringExtra("VdotOptionTitle")
        // The switches start from the options' defaults. The listeners are attached afterwards, so
        // setting isChecked here triggers no re-render.
        trackSwitch.isChecked = options.trackEnabled
        mapSwitch.isChecked = options.mapEnabled
        vdotSwitch.isChecked = options.vdotEnabled
        trackSwitch.setOnCheckedChangeListener { _, checked -> options.trackEnabled = checked; showPreview() }
        mapSwitch.setOnCheckedChangeListener { _, checked -> options.mapEnabled = checked; showPreview() }
        vdotSwitch.setOnCheckedChangeListener { _, checked -> options.vdotEnabled = checked; showPreview() }
        shareButton.setOnClickListener { share() }
        showPreview()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(sharedReceiver)
        super.onDestroy()
    }

    private fun showPreview() {
        previewImage.setImageBitmap(renderer.renderPreview(options))
    }

    private fun share() {
        // When the render is null, no file is written and no chooser is shown.
        val image = renderer.renderOutput(options) ?: return
        // The path is fixed, so each share overwrites the previous image.
        val file = File(cacheDir, "shared/workout.png")
        file.parentFile?.mkdirs()
        // use closes the stream even if compress throws. The quality of 100 is ignored for PNG,
        // which is lossless.
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The read-grant flag lets the receiving app open the content URI. The authority must
        // match the FileProvider declared for the app.
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares.
        // FLAG_MUTABLE lets the chooser add EXTRA_CHOSEN_COMPONENT, and setPackage keeps the
        // broadcast inside this app.
        val picked = PendingIntent.getBroadcast(this, 0, Intent(WORKOUT_SHARED).setPackage(packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The chooser fires the IntentSender when the user picks a target, which delivers the
        // broadcast to sharedReceiver.
        startActivity(Intent.createChooser(send, getString(R.string.share_workout_chooser_title), picked.intentSender))
    }
}
