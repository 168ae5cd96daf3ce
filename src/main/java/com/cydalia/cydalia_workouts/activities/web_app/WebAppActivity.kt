/*
 * Runs a web flow in a WebView and finishes the activity with a success or failure result once a
 * success URL, and optionally some success page content, has been seen. onCreate reads the launch
 * extras, configures the WebView and its client, then loads the start page. When a session and
 * user id are given, it first asks the token source for an authenticated URL. The client callbacks
 * drive the loading indicator, keep a stack of visited URLs for back navigation, and run
 * checkSuccessUrl when a page starts or when it finishes, depending on waitForSuccessUrlLoad. When
 * content must also match, the page HTML comes back through the JavaScript bridge, which ends the
 * activity.
 */
package com.cydalia.cydalia_workouts.activities.web_app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import app.sync.mapping.LogTag
import app.webbrowser.WebBrowserPlugin
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.runsmartproject.calendar.R
import com.cydalia.cydalia_workouts.views.ActivityOverlayView
import app.core.AppContextHolder
import common.AppLog
import dialogs.ConfirmDialog
import mobileauth.MobileAuthClient
import mobileauth.TokenSource
import ui.ProgressBarUtils
import ui.ThemeColors
import java.util.Locale

class WebAppActivity : AppCompatActivity() {

    companion object IntentFactory {
        /**
         * The extra keys written here must match the keys read in readIntentExtras;
         * launchExternalUrlsInBrowser is the only optional argument and defaults to keeping every
         * link inside the WebView.
         */
        fun createIntent(context: Context, initialUrl: String, authUserId: Int, sessionId: String,
                         title: String, successUrlContainsList: ArrayList<String>,
                         successContentContains: String, waitForSuccessUrlLoad: Boolean,
                         useCustomUserAgent: Boolean, launchExternalUrlsInBrowser: Boolean = false): Intent {
            val intent = Intent(context, WebAppActivity::class.java)
            intent.putExtra("InitialUrl", initialUrl)
            intent.putExtra("AuthUserId", authUserId)
            intent.putExtra("SessionId", sessionId)
            intent.putExtra("Title", title)
            intent.putStringArrayListExtra("SuccessUrlContainsList", successUrlContainsList)
            intent.putExtra("SuccessContentContains", successContentContains)
            intent.putExtra("WaitForSuccessUrlLoad", waitForSuccessUrlLoad)
            intent.putExtra("UseCustomUserAgent", useCustomUserAgent)
            intent.putExtra("LaunchExternalUrlsInBrowser", launchExternalUrlsInBrowser)
            return intent
        }
    }

    /**
     * Chooses where the success check runs: true checks in onPageFinished and allows the HTML
     * content check, while false checks in onPageStarted and matches on the URL alone.
     */
    private var waitForSuccessUrlLoad: Boolean = false
    private var useCustomUserAgent: Boolean = false
    private var launchExternalUrlsInBrowser: Boolean = false
    /**
     * Set once a usersetup page finishes loading and never cleared, so from then on leaving with
     * no back step asks the user for confirmation first.
     */
    private var setupInProgress: Boolean = false
    /**
     * Set just before goBack so the page that history returns to is not pushed again;
     * onPageFinished clears it after every page.
     */
    private var navigatingBack: Boolean = false
    private var authUserId: Int = 0
    private val authTokenProvider: TokenSource = MobileAuthClient()

    private val webView: WebView by LogTag.bindView(this, R.id.web_view)
    private val titleLabel: TextView by LogTag.bindView(this, R.id.title_label)
    private val overlayView: ActivityOverlayView by LogTag.bindView(this, R.id.activityOverlayView)
    private val loadingIndicator: ProgressBar by LogTag.bindView(this, R.id.loading_activity_indicator)

    private var initialUrl: String = ""
    private var sessionId: String = ""
    private var title: String = ""
    private var successUrlContainsList : List<String> = ArrayList()
    private var successContentContains: String = ""
    /**
     * Stack of finished page URLs that navigateBack pops; it is emptied when a setup page loads,
     * so back cannot step to pages before setup.
     */
    private var visitedUrls: MutableList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContextHolder.attach(this, true)
        setContentView(R.layout.activity_web_app)

        // Extras must be read before setupWebView, which reads useCustomUserAgent, and before
        // loadInitialPage, which needs the URL and the auth values.
        readIntentExtras()
        setupWebView()
        titleLabel.text = title

        // While the overlay is visible, showLoadingIndicator skips the progress bar, and the next
        // finished page hides the overlay through hideLoadingIndicator.
        overlayView.showStatus(false, "")

        loadInitialPage()
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        AppContextHolder.attach(this, true)
    }

    private fun readIntentExtras() {
        initialUrl = intent.getStringExtra("InitialUrl") ?: ""
        sessionId = intent.getStringExtra("SessionId") ?: ""
        authUserId = intent.getIntExtra("AuthUserId", 0)
        title = intent.getStringExtra("Title") ?: ""
        successUrlContainsList = intent.getStringArrayListExtra("SuccessUrlContainsList") ?: ArrayList()
        successContentContains = intent.getStringExtra("SuccessContentContains") ?: ""
        waitForSuccessUrlLoad = intent.getBooleanExtra("WaitForSuccessUrlLoad", false)
        useCustomUserAgent = intent.getBooleanExtra("UseCustomUserAgent", false)
        launchExternalUrlsInBrowser = intent.getBooleanExtra("LaunchExternalUrlsInBrowser", false)
    }

    private fun loadInitialPage() {
        // Both values are required: an empty sessionId or an authUserId of 0 loads initialUrl
        // directly, without a token request.
        if (sessionId.isNotEmpty() && authUserId > 0) {
            requestAuthToken()
        } else {
            loadUrl(initialUrl)
        }
    }

    private fun requestAuthToken() {
        // On success the URL returned by the token source is loaded in place of initialUrl; on
        // failure the user chooses between retrying and ending with a failure result.
        authTokenProvider.requestToken(initialUrl, authUserId, sessionId) { result ->
            result.fold(
                { authUrl ->
                    loadUrl(authUrl)
                },
                { error ->
                    AppLog.debug(LogTag.tagOf(this), "Failed to load auth token: $error")
                    // Yes starts a fresh token request, so the user can retry any number of times;
                    // no finishes with result code 3.
                    ConfirmDialog.show(
                        this,
                        getString(R.string.error),
                        getString(R.string.web_app_page_error_message),
                        getString(R.string.yes),
                        getString(R.string.no)
                    ) { retry ->
                        if (retry) {
                            requestAuthToken()
                        } else {
                            finishWithResult(false)
                        }
                    }
                }
            )
        }
    }

    private fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    private fun setupWebView() {
        webView.requestFocus(View.FOCUS_DOWN)
        webView.settings.javaScriptEnabled = true

        if (useCustomUserAgent) {
            webView.settings.userAgentString = "Version/8.0.2 Safari/600.2.5"
        }

        webView.settings.domStorageEnabled = true
        // The name given here must match window.SuccessContentProcessor in the script that
        // checkSuccessUrl injects.
        webView.addJavascriptInterface(SuccessContentBridge(), "SuccessContentProcessor")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val pageUrl = url ?: ""
                // Pages reached through navigateBack are not recorded again, so the stack stays in
                // step with the WebView history.
                if (pageUrl.isNotEmpty() && !navigatingBack) {
                    visitedUrls.add(pageUrl)
                }
                val lowerUrl = pageUrl.lowercase(Locale.getDefault())
                // The match ignores case and runs after the URL has been recorded, so the setup
                // page itself is cleared from the stack as well.
                if (lowerUrl.contains("athletesurvey/usersetup") || lowerUrl.contains("athleteplan/usersetup")) {
                    setupInProgress = true
                    visitedUrls.clear()
                }
                navigatingBack = false
                // With waiting on, the check runs only here, after the page has loaded; otherwise
                // onPageStarted has already run it.
                if (waitForSuccessUrlLoad) {
                    checkSuccessUrl(pageUrl)
                }
                hideLoadingIndicator()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val pageUrl = url ?: ""
                showLoadingIndicator()
                if (!waitForSuccessUrlLoad) {
                    checkSuccessUrl(pageUrl)
                }
                // Every URL that starts loading is passed to the plugin, but only when a plugin
                // instance exists.
                WebBrowserPlugin.instance?.handleUrlChange(this@WebAppActivity, pageUrl)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, response)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
            }

            // Returning true means the URL was opened in a Custom Tab and the WebView skips it;
            // false lets the WebView load it.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                return launchExternalUri(request.url)
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // If parsing the URL or launching the tab throws, the method returns false, so the
                // WebView loads the URL itself.
                return try {
                    launchExternalUri(Uri.parse(url))
                } catch (e: Exception) {
                    false
                }
            }
        }
    }

    // Opens hosts outside the app's own domains in a Custom Tab instead of the web view.
    private fun launchExternalUri(uri: Uri): Boolean {
        // With the flag off, every URL stays inside the WebView.
        if (!launchExternalUrlsInBrowser) return false
        return try {
            val domain = uri.host?.lowercase(Locale.getDefault())?.replace("^www)", "") ?: ""
            // Any host ending with one of these suffixes, including its subdomains, stays in the
            // WebView; every other host is opened in a Custom Tab.
            if (domain.endsWith("trainingapp.example") || domain.endsWith("staging.trainingapp.example")) {
                false
            } else {
                val customTabsIntent = CustomTabsIntent.Builder()
                customTabsIntent.setToolbarColor(ContextCompat.getColor(this, ThemeColors.toolbarColorRes()))
                customTabsIntent.addDefaultShareMenuItem()
                customTabsIntent.setShowTitle(true)
                customTabsIntent.build().launchUrl(this, uri)
                true
            }
        } catch (e: Exception) {
            // A failure while building or launching the tab falls back to loading the URL in the
            // WebView.
            false
        }
    }

    private fun showLoadingIndicator() {
        // The progress bar is not shown on top of a visible overlay.
        if (overlayView.visibility == View.VISIBLE) return
        ProgressBarUtils.show(loadingIndicator)
    }

    private fun hideLoadingIndicator() {
        if (overlayView.visibility == View.VISIBLE) {
            overlayView.hide(true)
        }
        ProgressBarUtils.hide(loadingIndicator)
    }

    /**
     * When setup is in progress and there is no back step, the user must confirm before the flow
     * is cancelled; answering no leaves the current page open.
     */
    fun onBack(v: View) {
        if (setupInProgress && !canNavigateBack()) {
            ConfirmDialog.show(
                this,
                getString(R.string.cancel_training_plan_setup_title),
                getString(R.string.cancel_training_plan_setup_message),
                getString(R.string.yes),
                getString(R.string.no)
            ) { confirmed ->
                if (confirmed) {
                    finishWithResult(false)
                }
            }
        } else {
            navigateBack()
        }
    }

    private fun canNavigateBack(): Boolean {
        val currentUrl = webView.url?.lowercase(Locale.getDefault()) ?: return false
        // Hash routes inside a usersetup page allow going back even when visitedUrls is empty, as
        // long as the WebView itself has history.
        if (setupInProgress && currentUrl.contains("usersetup") && currentUrl.contains("#") && webView.canGoBack()) {
            return true
        }
        // Otherwise going back needs both a recorded page and WebView history; a null current URL
        // always gives false.
        return visitedUrls.isNotEmpty() && webView.canGoBack()
    }

    private fun navigateBack() {
        if (canNavigateBack()) {
            if (visitedUrls.isNotEmpty()) {
                // Pops the current page. For example, with the stack [A, B] while showing B, the
                // stack becomes [A], and goBack then loads A without pushing it again.
                visitedUrls.removeAt(visitedUrls.lastIndex)
            }
            navigatingBack = true
            webView.goBack()
        } else {
            finishWithResult(false)
        }
    }

    private fun checkSuccessUrl(url: String) {
        val lowerUrl = url.lowercase(Locale.ROOT)
        // This is a case-insensitive substring test. For example, the URL ".../Plan/Done?id=5"
        // matches the entry "done". An empty list gives false, so the activity never finishes from
        // this check.
        var success = successUrlContainsList.any { lowerUrl.contains(it.lowercase(Locale.ROOT)) }
        if (successUrlContainsList.isNotEmpty() && success) {
            // The HTML can only be read after the page has loaded, so the content check runs only
            // when waiting for the load; in every other case a URL match alone counts as success.
            if (successContentContains.isNotEmpty() && waitForSuccessUrlLoad) {
                // Hands the page's HTML to SuccessContentBridge for the content check.
                webView.loadUrl("javascript:window.SuccessContentProcessor.checkForSuccessContent('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
            } else {
                finishWithResult(true)
            }
        }
    }

    // Result code 2 means success, 3 means the flow was cancelled or failed.
    fun finishWithResult(success: Boolean) {
        val returnCode = if (success) 2 else 3
        // Only the result code carries the outcome; the returned Intent carries no data.
        setResult(returnCode, Intent())
        finish()
    }

    private inner class SuccessContentBridge {
        @JavascriptInterface
        fun checkForSuccessContent(html: String) {
            // Both outcomes end the activity, so a matching URL whose page lacks the expected text
            // finishes with code 3. The WebView calls this method from its own thread, not the UI
            // thread.
            finishWithResult(html.contains(successContentContains))
        }
    }
}
