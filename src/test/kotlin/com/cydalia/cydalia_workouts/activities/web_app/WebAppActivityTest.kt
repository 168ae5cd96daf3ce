/*
 * Runs WebAppActivity under Robolectric and drives its web view client by hand to see when it
 * finishes and with which result code. open builds the activity from createIntent, load imitates a
 * page visit, result reads the code only once the activity is finishing, and waitForDialog polls
 * for dialogs that show up after background work. Across the tests a matched success URL or
 * content ends with code 2, and a cancelled setup, wrong content or refused retry with code 3.
 */
package com.cydalia.cydalia_workouts.activities.web_app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.runsmartproject.calendar.R
import config.ApiConfig
import mobileauth.server.MobileAuthServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class WebAppActivityTest {

    private val start = "https://www.trainingapp.example/plan"
    private val server = MobileAuthServer()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(ApiConfig.SERVER_SETTING)
    }

    /**
     * The start page, title and success list stay fixed, the list holding "Done"; setup() takes
     * the activity through its lifecycle to resumed.
     */
    private fun open(waitForLoad: Boolean = false, content: String = "", external: Boolean = false,
                     userId: Int = 0, session: String = ""): WebAppActivity =
        Robolectric.buildActivity(WebAppActivity::class.java, WebAppActivity.createIntent(
            RuntimeEnvironment.getApplication(), start, userId, session, "Plan",
            arrayListOf("Done"), content, waitForLoad, false, external)).setup().get()

    private val WebAppActivity.webView get() = findViewById<WebView>(R.id.web_view)!!

    /** The web view goes to [url]: its history grows and its client hears the page start and finish. */
    private fun WebAppActivity.load(url: String, finish: Boolean = true) {
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        if (finish) shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // Idling the main looper runs the work queued on the main thread, so a finish() is visible
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null means still running; a finishing activity reports the code it set as its result.
     */
    private val WebAppActivity.result get() = if (isFinishing) shadowOf(this).resultCode else null

    /**
     * Dialogs can appear after work off the main thread, so this idles and sleeps 20 ms in turn
     * for up to 10 seconds, returns only a showing dialog other than previous, and fails with
     * AssertionError otherwise.
     */
    private fun waitForDialog(previous: android.app.Dialog? = null): AlertDialog {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog !== previous && dialog.isShowing) return dialog as AlertDialog
            Thread.sleep(20)
        }
        throw AssertionError("No dialog")
    }

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aSuccessUrlFinishesOnPageStartOrOnlyAfterItsLoad() {
        val early = open()
        early.load("$start/week", finish = false)
        assertNull(early.result)
        early.load("$start/done", finish = false)
        // Matching ignores case, as "done" in the URL meets "Done" in the list, and without
        // waitForLoad the activity finishes at page start.
        assertEquals(2, early.result)

        val late = open(waitForLoad = true)
        late.load("$start/DONE", finish = false)
        assertNull(late.result)
        // With waitForLoad, page start alone leaves the activity running; the finished load of the
        // same URL ends it with 2 and hides the loading indicator.
        late.webView.let { shadowOf(it).webViewClient.onPageFinished(it, "$start/DONE") }
        assertEquals(2, late.result)
        assertEquals(View.GONE, late.findViewById<View>(R.id.loading_activity_indicator)!!.visibility)
    }

    @Test
    fun theSuccessContentDecidesAfterTheSuccessUrlLoads() {
        for ((html, code) in listOf("<html><h1>Welcome aboard</h1></html>" to 2, "<html>Try again</html>" to 3)) {
            val activity = open(waitForLoad = true, content = "Welcome")
            activity.load("$start/done")
            // After the success URL loads, the activity asks the page for its content through a
            // javascript: URL calling the SuccessContentProcessor bridge, and keeps waiting.
            assertTrue(shadowOf(activity.webView).lastLoadedUrl.startsWith("javascript:window.SuccessContentProcessor"))
            assertNull(activity.result)
            val bridge = shadowOf(activity.webView).getJavascriptInterface("SuccessContentProcessor")
            // The bridge method is called directly with the HTML, as the page script would;
            // isAccessible is set so the call works even if the bridge's class is not public. HTML
            // containing "Welcome" gives 2, other HTML gives 3.
            bridge.javaClass.getMethod("checkForSuccessContent", String::class.java)
                .apply { isAccessible = true }.invoke(bridge, html)
            assertEquals(code, activity.result)
        }
    }

    @Test
    fun backGoesBackInHistoryOrAsksBeforeCancellingTheSetup() {
        val browsing = open()
        browsing.load("$start/a")
        browsing.load("$start/b")
        browsing.findViewById<View>(R.id.back_button)!!.performClick()
        // With pages behind it, back calls goBack once and leaves the activity open.
        assertEquals(1, shadowOf(browsing.webView).goBackInvocations)
        assertNull(browsing.result)

        val setup = open()
        setup.load("$start/a")
        setup.load("https://www.trainingapp.example/AthletePlan/UserSetup")
        setup.findViewById<View>(R.id.back_button)!!.performClick()
        // On the user setup page back asks first: the negative button keeps the activity open, the
        // positive one finishes it with 3 without going back in history.
        waitForDialog().click(DialogInterface.BUTTON_NEGATIVE)
        assertNull(setup.result)
        setup.findViewById<View>(R.id.back_button)!!.performClick()
        waitForDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, shadowOf(setup.webView).goBackInvocations)
        assertEquals(3, setup.result)
    }

    @Suppress("DEPRECATION")
    @Test
    fun anExternalHostOpensInACustomTabOnlyWhenAsked() {
        for (external in listOf(true, false)) {
            val activity = open(external = external)
            val client = shadowOf(activity.webView).webViewClient
            // A host on the start page's site stays in the web view; another host is handed to a
            // browser only when external is true, and then exactly one activity starts with that
            // URL.
            assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://staging.trainingapp.example/x"))
            assertEquals(external, client.shouldOverrideUrlLoading(activity.webView, "https://maps.example.org/run"))
            val started: Intent? = shadowOf(activity).nextStartedActivity
            assertEquals(if (external) "https://maps.example.org/run" else null, started?.dataString)
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun aSessionLoadsTheAuthUrlAndARefusalAsksToRetry() {
        System.setProperty(ApiConfig.SERVER_SETTING, server.baseUrl)
        val signedIn = open(userId = 7, session = "session-7")
        val authUrl = "${server.baseUrl}/mobileAuth?userId=7&token=${server.tokenFor("session-7")}" +
            "&redirect_url=${URLEncoder.encode(start, "UTF-8")}"
        val end = System.currentTimeMillis() + 10_000
        // The token is fetched from the server off the main thread, so this polls for up to 10
        // seconds until the auth URL is loaded.
        while (shadowOf(signedIn.webView).lastLoadedUrl != authUrl && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(authUrl, shadowOf(signedIn.webView).lastLoadedUrl)

        // A blank session reaches the server without one, and the server refuses it.
        val refused = open(userId = 7, session = " ")
        val first = waitForDialog()
        first.click(DialogInterface.BUTTON_POSITIVE)
        // The positive button retries and shows a new dialog object; the negative one then gives
        // up with 3, and the web view never loaded any URL.
        val second = waitForDialog(first)
        assertNotSame(first, second)
        assertNull(refused.result)
        second.click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(3, refused.result)
        assertNull(shadowOf(refused.webView).lastLoadedUrl)
    }
}
