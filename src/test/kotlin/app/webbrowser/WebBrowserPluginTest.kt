/*
 * Drives showWebAppPage on the web browser channel through DartSide in both modes. In browser mode
 * the plugin starts an ACTION_VIEW intent itself, first getting a token from MobileAuthServer when
 * a session is given; in app mode it starts WebAppActivity with the arguments as extras and
 * answers Dart only once that activity returns. tearDown closes the server and clears the server
 * setting so no later test sees this address.
 */
package app.webbrowser

import android.content.Intent
import android.webkit.WebView
import com.cydalia.cydalia_workouts.activities.web_app.WebAppActivity
import com.runsmartproject.calendar.R
import config.ApiConfig
import dartside.DartSide
import dartside.DartSide.Reply
import mobileauth.server.MobileAuthServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class WebBrowserPluginTest {

    private val channel = "flutter.native/webBrowser"
    private val page = "https://www.trainingapp.example/plan?week=1"
    private val server = MobileAuthServer()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(ApiConfig.SERVER_SETTING)
    }

    /**
     * The other keys stay fixed, so each test varies only the mode, the user and the session,
     * which default to 0 and empty.
     */
    private fun args(browser: Boolean, userId: Int = 0, session: String = "") = hashMapOf<String, Any>(
        "useBrowserMode" to browser, "initialUrl" to page, "authUserId" to userId, "sessionId" to session,
        "title" to "Plan", "successUrlContainsList" to arrayListOf("done"), "successContentContains" to "Welcome",
        "waitForSuccessUrlLoad" to true, "useCustomUserAgent" to true,
    )

    @Test
    fun browserModeOpensTheUrlOrTheAuthUrlInACustomTab() {
        System.setProperty(ApiConfig.SERVER_SETTING, server.baseUrl)
        val dart = DartSide()

        // With an empty session the page URL is opened unchanged.
        assertEquals(Reply.Success(true), dart.call(channel, "showWebAppPage", args(true, userId = 42)))
        assertEquals(Intent.ACTION_VIEW, dart.startedIntents.last().action)
        assertEquals(page, dart.startedIntents.last().dataString)

        assertEquals(Reply.Success(true), dart.call(channel, "showWebAppPage", args(true, 42, "session-1")))
        val token = server.tokenFor("session-1")
        // With a session the intent opens the server's mobileAuth path with the user id, the token
        // the server issued for that session and the page URL-encoded as redirect_url.
        assertEquals("${server.baseUrl}/mobileAuth?userId=42&token=$token&redirect_url=${URLEncoder.encode(page, "UTF-8")}",
            dart.startedIntents.last().dataString)

        // A blank session reaches the server without one, and the server refuses it.
        assertEquals(Reply.Error("SHOW_WEB_PAGE_ERROR", "Failed to launch browser"),
            dart.call(channel, "showWebAppPage", args(true, 42, " ")))
        // The failed launch started nothing: only the two earlier intents exist.
        assertEquals(2, dart.startedIntents.size)
    }

    @Test
    fun inAppModeHandsEveryExtraToWebAppActivityAndRepliesWithItsResult() {
        val dart = DartSide()
        // send returns the reply list at once and it stays empty until the started activity
        // finishes, so settle runs before the intent is read.
        val replies = dart.send(channel, "showWebAppPage", args(false, 42, "session-1"))
        dart.settle()
        val intent = dart.startedIntents.single()
        assertEquals(WebAppActivity::class.java.name, intent.component!!.className)
        val extras = intent.extras!!
        // Each argument arrives under a capitalised key, and LaunchExternalUrlsInBrowser, absent
        // from the arguments, is added as false.
        assertEquals(mapOf("InitialUrl" to page, "AuthUserId" to 42, "SessionId" to "session-1", "Title" to "Plan",
            "SuccessUrlContainsList" to arrayListOf("done"), "SuccessContentContains" to "Welcome",
            "WaitForSuccessUrlLoad" to true, "UseCustomUserAgent" to true, "LaunchExternalUrlsInBrowser" to false),
            extras.keySet().associateWith { extras.get(it) })

        // Result code 2 answers Success(true); code 0 below answers Success(false).
        dart.finishLastStarted(2)
        assertEquals(listOf(Reply.Success(true)), replies)
        val cancelled = dart.send(channel, "showWebAppPage", args(false))
        dart.settle()
        dart.finishLastStarted(0)
        assertEquals(listOf(Reply.Success(false)), cancelled)
    }

    @Test
    fun eachPageStartReachesDartAndTheCalendarPageFinishesWithSuccess() {
        val dart = DartSide()
        val replies = dart.send(channel, "showWebAppPage", args(false).apply { put("waitForSuccessUrlLoad", false) })
        dart.settle()
        val activity = dart.launchLastStarted()
        val webView = activity.findViewById<WebView>(R.id.web_view)!!
        val client = shadowOf(webView).webViewClient
        val calendar = "https://www.trainingapp.example/MobileAppCalendar"

        client.onPageStarted(webView, page, null)
        dart.settle()
        assertFalse(activity.isFinishing)
        // The calendar page matches no success substring yet finishes the activity at page start,
        // while the plan page did not.
        client.onPageStarted(webView, calendar, null)
        dart.settle()
        assertEquals(listOf(page, calendar),
            dart.dartCalls.filter { it.method == "onUrlChanged" }.map { (it.arguments as Map<*, *>)["url"] })
        assertTrue(activity.isFinishing)
        // returnResult hands the finishing activity's result back, which answers the pending call
        // with Success(true).
        dart.returnResult(activity)
        assertEquals(listOf(Reply.Success(true)), replies)
    }
}
