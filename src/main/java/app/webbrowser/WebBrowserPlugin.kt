/*
 * Routes the flutter.native/webBrowser channel, where the only registered incoming method is
 * served by WebAppPageHandler, and lets WebAppActivity report URL changes back to Dart. The most
 * recently constructed plugin is published through the companion instance so the activity can
 * reach it; close clears that reference and detaches the handler.
 */
package app.webbrowser

import app.channel.ChannelRouter
import com.cydalia.cydalia_workouts.activities.web_app.WebAppActivity
import app.core.AppContextHolder
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import java.io.Closeable
import java.util.Locale

/**
 * Flutter plugin for web browser functionality.
 * Connects the `flutter.native/webBrowser` channel with native WebAppActivity.
 */
class WebBrowserPlugin(
    flutterEngine: FlutterEngine,
    activity: FlutterFragmentActivity,
) : ChannelRouter(
    "flutter.native/webBrowser",
    flutterEngine,
    hashMapOf(),
), Closeable {

    private val pageHandler = WebAppPageHandler(activity)

    companion object {
        // Set in init and set to null in close; only this class can assign it.
        var instance: WebBrowserPlugin? = null
            private set
    }

    init {
        registerMethod(ChannelMethod.SHOW_WEB_APP_PAGE.rawValue, pageHandler)
        instance = this
    }

    override fun close() {
        instance = null
        pageHandler.close()
    }

    fun handleUrlChange(webAppActivity: WebAppActivity, url: String) {
        // The match ignores case, so any URL containing mobileappcalendar finishes the web
        // activity, and Dart is still sent onUrlChanged afterwards.
        if (url.lowercase(Locale.getDefault()).contains("mobileappcalendar")) {
            showCalendar(webAppActivity)
        }
        invokeDartMethod(ChannelMethod.ON_URL_CHANGED.rawValue, hashMapOf("url" to url))
    }

    private fun showCalendar(activity: WebAppActivity) {
        // The finish is posted to the main thread through AppContextHolder instead of running on
        // the caller's thread.
        AppContextHolder.runOnMainThread {
            activity.finishWithResult(true)
        }
    }

    private enum class ChannelMethod(val rawValue: String) {
        SHOW_WEB_APP_PAGE("showWebAppPage"),
        ON_URL_CHANGED("onUrlChanged"),
    }
}
