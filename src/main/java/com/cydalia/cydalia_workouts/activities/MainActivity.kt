/*
 * Hosts the Flutter engine, creates the plugins and channels on it, and keeps a list of listeners
 * that get each activity result.
 */
package com.cydalia.cydalia_workouts.activities

import android.content.Intent
import android.os.Bundle
import app.activity.ActivityResultListener
import app.activity.ActivityResultSubject
import app.core.AppContextHolder
import app.datacache.bridge.DataCachePlugin
import eventquery.EventRepositoryPlugin
import app.webbrowser.WebBrowserPlugin
import healthconnect.bridge.HealthConnectPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import share.ShareWorkoutChannel

/**
 * The start: hosts the Flutter engine, creates every native channel on it and hands activity
 * results to the channels' listeners.
 */
class MainActivity : FlutterFragmentActivity(), ActivityResultSubject {

    /**
     * Has no duplicates, because addActivityResultListener checks membership before adding.
     */
    private val activityResultListeners = mutableListOf<ActivityResultListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // With replace set to true, this activity's context replaces any earlier one; the call
        // comes before super.onCreate.
        AppContextHolder.attach(this, true)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        DataCachePlugin(flutterEngine)
        EventRepositoryPlugin(flutterEngine)
        WebBrowserPlugin(flutterEngine, this)
        ShareWorkoutChannel(flutterEngine, this)
        HealthConnectPlugin(flutterEngine, this)
    }

    override fun addActivityResultListener(listener: ActivityResultListener) {
        // Adding the same listener twice leaves a single entry, so it is called once per result.
        if (listener !in activityResultListeners) activityResultListeners.add(listener)
    }

    override fun removeActivityResultListener(listener: ActivityResultListener) {
        activityResultListeners.remove(listener)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Iterates over a copy, so a listener may remove itself during dispatch without a
        // ConcurrentModificationException.
        activityResultListeners.toList().forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
