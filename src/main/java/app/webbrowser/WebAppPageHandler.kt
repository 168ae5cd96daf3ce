/*
 * Serves one Flutter method call by opening a web page in one of two ways, chosen by the
 * useBrowserMode argument. In browser mode it either opens the URL directly or first asks the
 * token source for an authenticated URL, replying an error if that fails. In activity mode it
 * registers itself for activity results and starts WebAppActivity with request code 20004, and
 * onActivityResult later turns the result code into the reply. close detaches it from activity
 * results.
 */
package app.webbrowser

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.activity.ActivityResultListener
import app.activity.ActivityResultSubject
import app.channel.SimpleMethodHandler
import app.channel.getBoolean
import app.channel.getInt
import app.channel.getString
import app.sync.mapping.LogTag
import com.cydalia.cydalia_workouts.activities.web_app.WebAppActivity
import common.AppLog
import io.flutter.embedding.android.FlutterFragmentActivity
import java.io.Closeable
import mobileauth.MobileAuthClient
import mobileauth.TokenSource
import ui.ThemeColors

/**
 * Handles SHOW_WEB_APP_PAGE method call from Flutter.
 * Two modes:
 * - useBrowserMode = true  → Chrome Custom Tabs, with an auth token when a session is known
 *                            (replies success as soon as the tab is launched)
 * - useBrowserMode = false → in-app WebAppActivity
 *                            (replies once the activity returns its result)
 */
class WebAppPageHandler(
    private val activity: FlutterFragmentActivity,
) : SimpleMethodHandler(), ActivityResultListener, Closeable {

    /**
     * requestToken calls back with a result that holds either an authenticated URL or an error.
     */
    private val authTokenProvider: TokenSource = MobileAuthClient()

    /**
     * Resolved at construction, so building the handler with an activity that lacks
     * ActivityResultSubject fails at once with ClassCastException.
     */
    private val resultSubject: ActivityResultSubject =
        activity as? ActivityResultSubject ?: throw ClassCastException(
            "$activity must implement ActivityResultSubject"
        )

    override fun close() {
        // WebBrowserPlugin.close calls this when the plugin is torn down.
        resultSubject.removeActivityResultListener(this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 20004 is the request code used when starting WebAppActivity
        if (requestCode != 20004) return
        // The reply is true only for result code 2; any other code, including a cancelled
        // activity, replies false.
        replySuccess(resultCode == 2)
    }

    override fun handleCall() {
        val useBrowserMode: Boolean =
            arguments.getBoolean("useBrowserMode")

        val url: String = arguments.getString("initialUrl")
        // authUserId and sessionId go to both modes; the browser path uses them to decide whether
        // a token request is possible.
        val authUserId: Int = arguments.getInt("authUserId")
        val sessionId: String = arguments.getString("sessionId")

        if (useBrowserMode) {
            openWithAuthToken(url, authUserId, sessionId)
        } else {
            openWebAppActivity(url, authUserId, sessionId)
        }
    }

    private fun openWithAuthToken(url: String, authUserId: Int, sessionId: String) {
        // For example, authUserId 0 or an empty sessionId skips the token request and opens url as
        // given.
        if (sessionId.isEmpty() || authUserId <= 0){
            openCustomTab(url)
            return
        }
        // Asynchronous: the pending Flutter call is answered later, by openCustomTab on success or
        // by replyError on failure.
        authTokenProvider.requestToken(url, authUserId, sessionId) { result ->
            result.fold(
                { authUrl -> openCustomTab(authUrl) },
                { error ->
                    AppLog.error(LogTag.tagOf(this), "Failed to load auth token: $error")
                    replyError("SHOW_WEB_PAGE_ERROR", "Failed to launch browser")
                }
            )
        }
    }

    // ── In-app web activity ────────────────────────────

    private fun openWebAppActivity(url: String, authUserId: Int, sessionId: String) {
        val title = arguments.getString("title")
        // A missing successUrlContainsList becomes an empty list, which is then copied into an
        // ArrayList for createIntent.
        val successUrlContainsList = arguments.getList<String>("successUrlContainsList") ?: arrayListOf()
        val successContentContains = arguments.getString("successContentContains")
        val waitForSuccessUrlLoad = arguments.getBoolean("waitForSuccessUrlLoad")
        val useCustomUserAgent = arguments.getBoolean("useCustomUserAgent")

        val intent = WebAppActivity.createIntent(
            activity,
            url,
            authUserId,
            sessionId,
            title,
            ArrayList(successUrlContainsList),
            successContentContains,
            waitForSuccessUrlLoad,
            useCustomUserAgent,
        )

        // The listener is registered before the start, so the result for 20004 reaches
        // onActivityResult; the Flutter call stays unanswered until then.
        resultSubject.addActivityResultListener(this)
        activity.startActivityForResult(intent, 20004)
    }

    // ── Chrome Custom Tabs ─────────────────────────────

    private fun openCustomTab(url: String) {
        val builder = CustomTabsIntent.Builder()
        // The toolbar takes the app's primary theme colour.
        builder.setToolbarColor(ThemeColors.primaryColor())

        builder.addDefaultShareMenuItem()
        builder.setShowTitle(true)

        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(activity, Uri.parse(url))

        // launchUrl does not wait for the page or for the tab to close, so Flutter is told true
        // right after launch.
        replySuccess(true)
    }
}
