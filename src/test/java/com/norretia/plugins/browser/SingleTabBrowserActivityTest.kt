/*
 * Runs SingleTabBrowserActivity under Robolectric through the shared BrowserScreen helpers, which
 * hold the compose rule, the runtime and tab-session globals, and every scenario opened. Each test
 * starts from reset and launches the screen from a Page options object. It then drives the screen
 * as the page would: link taps through the WebViewClient, calls on the atBottomToolbar bridge, and
 * answers to the last evaluated script, each followed by settling the looper and the composition.
 * closeAll then destroys any screen still running, so it cannot touch the next test's session.
 */
package com.norretia.plugins.browser

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norretia.autotempest.Page
import com.norretia.plugins.browser.BrowserScreen.answerScript
import com.norretia.plugins.browser.BrowserScreen.app
import com.norretia.plugins.browser.BrowserScreen.launch
import com.norretia.plugins.browser.BrowserScreen.nextStartedIntent
import com.norretia.plugins.browser.BrowserScreen.tap
import com.norretia.plugins.browser.BrowserScreen.toolbarCall
import com.norretia.plugins.browser.ui.theme.ThemeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoRuntime
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SingleTabBrowserActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun reset() = BrowserScreen.reset(compose)

    @After
    fun close() = BrowserScreen.closeAll()

    @Test
    fun screenStartPicksTheThemeAndInstallsTheExtensions() {
        // Each pair is a theme option and the dark flag expected afterwards. JSONObject.put with
        // null removes the key, so the last case launches with no theme at all, and without a
        // night qualifier "system" comes out light.
        for ((theme, dark) in listOf("dark" to true, "blue" to false, "system" to false, null to false)) {
            launch(Page.options().put("theme", theme)).close()
            assertEquals("theme $theme", dark, ThemeState.isDark)
        }
        // With the device switched to night mode, the same "system" option that gave light above
        // now gives dark.
        RuntimeEnvironment.setQualifiers("+night")
        launch(Page.options().put("theme", "system")).close()
        assertTrue(ThemeState.isDark)
        // After the screen finishes, the tab session is closed. The runtime stays in geckoRuntime
        // with both web extensions installed, and the crash keys record that it came from
        // getDefault.
        assertFalse(tabSession.isOpen)
        val installed = geckoRuntime!!.webExtensionController.installed().map { it.id }
        assertEquals(listOf("block-scripts@autotempest.com", "fbm-scroll-fix@autotempest.com"), installed)
        assertEquals("getDefault", FirebaseCrashlytics.getInstance().customKeys["init_method"])
    }

    @Test
    fun aRuntimeThatCannotStartFinishesTheScreen() {
        // Creating the process's single runtime first makes any later create throw, since this
        // GeckoRuntime allows one per process. With the app also marked debuggable, the test
        // expects the screen to finish itself, leave geckoRuntime null and report both failure
        // keys and an exception.
        GeckoRuntime.getDefault(app)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val scenario = launch()
        assertEquals(Lifecycle.State.DESTROYED, scenario.state)
        assertNull(geckoRuntime)
        val crashlytics = FirebaseCrashlytics.getInstance()
        assertEquals(true, crashlytics.customKeys["gecko_init_completely_failed"])
        assertEquals(true, crashlytics.customKeys["gecko_init_failure"])
        assertTrue(crashlytics.recordedExceptions.isNotEmpty())
    }

    @Test
    fun primaryPageRoutesEachLink() {
        val scenario = launch()
        compose.onNodeWithText("Back to search").assertExists()
        val view = primaryWebView!!

        // A mailto link is taken from the web view (true) and passed on as an intent carrying the
        // same URI.
        assertTrue(tap(view, "mailto:dealer@example.org"))
        assertEquals("mailto:dealer@example.org", nextStartedIntent()!!.dataString)

        // The trends path on the page's own site stays in the primary view (false) and switches
        // the top bar to the trends title with Refresh and Share.
        assertFalse(tap(view, "https://www.example.com/apptrends?q=car"))
        compose.onNodeWithText("Market trends").assertExists()
        compose.onNodeWithContentDescription("Refresh").assertExists()
        compose.onNodeWithContentDescription("Share").assertExists()

        // A link to another site is taken from the primary view and opens the tab dialog with its
        // loading text.
        assertTrue(tap(view, "https://seller.example.net/car"))
        compose.onNodeWithText("Loading seller site...").assertExists()

        scenario.onActivity { it.finish() }
        // The seller link went to the tab, so the primary page's last URL returned with RESULT_OK
        // is still the trends one.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals("https://www.example.com/apptrends?q=car", scenario.result.resultData.getStringExtra("url"))
    }

    @Test
    fun topBarSharesReloadsScrollsAndCloses() {
        val scenario = launch(Page.options().put("initialUrl", "https://www.example.com/apptrends?q=car"))
        compose.onNodeWithContentDescription("Share").performClick()
        // Share starts a chooser whose wrapped send intent carries the trends link as text, which
        // differs from the apptrends URL that was loaded.
        val send = nextStartedIntent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.example.com/trends", send.getStringExtra(Intent.EXTRA_TEXT))

        compose.onNodeWithContentDescription("Scroll to top").performClick()
        assertTrue(shadowOf(primaryWebView).lastEvaluatedJavascript.contains("window.scrollTo"))

        // A true first flag hides the top bar title, and false, false restores it. Leaving through
        // Close then gives RESULT_CANCELED, unlike finishing, which gave RESULT_OK.
        toolbarCall("updateModalState", true, false)
        compose.onNodeWithText("Market trends").assertDoesNotExist()
        toolbarCall("updateModalState", false, false)
        compose.onNodeWithContentDescription("Close").performClick()
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
    }

    @Test
    fun bottomToolbarFollowsThePathAndThePageBridge() {
        launch()
        compose.onNodeWithText("Jump").assertExists()
        // updateJumpText makes the screen ask the page for its label by script, and the JSON
        // string answer replaces the plain "Jump".
        toolbarCall("updateJumpText")
        answerScript("\"Jump to 12 results\"")
        compose.onNodeWithText("Jump to 12 results").performClick()
        assertTrue(shadowOf(primaryWebView).lastEvaluatedJavascript.contains("appresults-jump-text"))

        compose.onNodeWithContentDescription("Save").performClick()
        assertEquals("window.AT.saveCurrentSearch();", shadowOf(primaryWebView).lastEvaluatedJavascript)
        // Both answers go to the save script's callback, and once the second is "unsave" the
        // button reads Unsave.
        answerScript("null")
        answerScript("\"unsave\"")
        compose.onNodeWithContentDescription("Unsave").assertExists()

        compose.onNodeWithContentDescription("Support").performClick()
        assertTrue(shadowOf(primaryWebView).lastEvaluatedJavascript.contains("UserVoice"))

        // A true second flag hides the bottom toolbar's Support button until both flags are false
        // again.
        toolbarCall("updateModalState", false, true)
        compose.onNodeWithContentDescription("Support").assertDoesNotExist()
        toolbarCall("updateModalState", false, false)

        tap(primaryWebView!!, "https://www.example.com/apptrends")
        toolbarCall("updateAppTrendsData")
        // The answer is a JSON string holding JSON object text, since evaluateJavascript returns
        // string results. It gives Total Listings 120 and a high of $21,000; the empty lowest
        // shows no Low entry, and on the trends path the results jump label is gone.
        answerScript("\"{\\\"total\\\":\\\"120\\\",\\\"average\\\":\\\"\$9,500\\\",\\\"lowest\\\":\\\"\\\",\\\"highest\\\":\\\"\$21,000\\\"}\"")
        compose.onNodeWithText("Total Listings").assertExists()
        compose.onNodeWithText("120").assertExists()
        compose.onNodeWithText("\$21,000").assertExists()
        compose.onNodeWithText("Low").assertDoesNotExist()
        compose.onNodeWithText("Jump to 12 results").assertDoesNotExist()
    }

    @Test
    fun contextMenuRowsShowEachItemInTheThemeColourAndHandItBack() {
        val clicked = mutableListOf<String>()
        // Each round pairs the dark flag with the text colour: white on dark, black on light.
        // Binding position 1 of two items shows "Open", and tapping the row hands "Open" back, so
        // the two rounds leave it in the list twice.
        for ((dark, colour) in listOf(true to Color.WHITE, false to Color.BLACK)) {
            val adapter = ContextMenuAdapter(dark, listOf("Copy link", "Open")) { clicked += it }
            val parent = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, 1)
            val text = holder.itemView.findViewById<TextView>(R.id.item_text)
            assertEquals("Open", text.text.toString())
            assertEquals(colour, text.currentTextColor)
            holder.itemView.performClick()
            assertEquals(2, adapter.itemCount)
        }
        assertEquals(listOf("Open", "Open"), clicked)
    }
}
