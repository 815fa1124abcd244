package com.norretia.plugins.browser

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norretia.autotempest.Page
import java.time.Duration
import org.json.JSONObject
import org.mozilla.geckoview.GeckoSession
import org.robolectric.Shadows.shadowOf

/** The browser screen as Browser.open starts it, and the page's side of its web views. */
object BrowserScreen {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private lateinit var compose: ComposeTestRule
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    /** Clears what one screen leaves behind for the next: the runtime, the tab session, reports. */
    fun reset(rule: ComposeTestRule) {
        compose = rule
        geckoRuntime = null
        tabSession = GeckoSession()
        primaryWebView = null
        tabWebView = null
        shouldDisplayExtLinkNotice = false
        FirebaseCrashlytics.getInstance().reset()
    }

    /** Ends the screens a test opened, so that none of them drives the next test's tab session. */
    fun closeAll() {
        scenarios.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }
        scenarios.clear()
    }

    /** Opens the browser through MainActivity's Browser.open and lets its page settle. */
    fun launch(options: JSONObject = Page.options()): ActivityScenario<SingleTabBrowserActivity> {
        val intent = Page.start().open(options)!!
        shadowOf(app).clearNextStartedActivities()
        return ActivityScenario.launchActivityForResult<SingleTabBrowserActivity>(intent).also {
            scenarios += it
            settle()
        }
    }

    /** Runs the main thread's queue, with the page's one-second start-up delay, and recomposes. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.waitForIdle()
    }

    /** A tap on a link in the given web view, through its WebViewClient. */
    fun tap(view: WebView, url: String): Boolean =
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(url)).also { settle() }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mutableMapOf<String, String>()
    }

    /** Calls the page bridge atBottomToolbar as the page's script does. */
    fun toolbarCall(method: String, vararg args: Any) {
        val toolbar = shadowOf(primaryWebView).getJavascriptInterface("atBottomToolbar")
        toolbar.javaClass.methods.first { it.name == method }.invoke(toolbar, *args)
        settle()
    }

    /** Answers the primary page's last script with a JSON value, as the WebView does. */
    fun answerScript(json: String) {
        shadowOf(primaryWebView).lastEvaluatedJavascriptCallback.onReceiveValue(json)
        settle()
    }

    fun nextStartedIntent(): Intent? = shadowOf(app).nextStartedActivity
}
