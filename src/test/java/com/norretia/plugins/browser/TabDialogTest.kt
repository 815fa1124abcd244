/*
 * Tests the tab that opens over the primary page when that page taps a link to another site, using
 * the same BrowserScreen reset, launch and settle steps as the screen tests. Depending on the
 * link, the tab loads in a WebView held in tabWebView or in the shared GeckoSession in tabSession.
 * Each kind is driven its own way: WebViewClient taps and page-commit calls for the first,
 * loadUri, goBack and the session's delegates for the second. The tests check user agents, URL
 * rewrites, referrers, the back and forward buttons, closing, and the outside-link notice with the
 * result it returns, and they call the referrer and logo helpers directly.
 */
package com.norretia.plugins.browser

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.norretia.autotempest.Page
import com.norretia.plugins.browser.BrowserScreen.app
import com.norretia.plugins.browser.BrowserScreen.launch
import com.norretia.plugins.browser.BrowserScreen.nextStartedIntent
import com.norretia.plugins.browser.BrowserScreen.settle
import com.norretia.plugins.browser.BrowserScreen.tap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabDialogTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun reset() = BrowserScreen.reset(compose)

    @After
    fun close() = BrowserScreen.closeAll()

    /** Opens the browser and taps a tab link on its primary page. */
    private fun openTab(url: String, options: JSONObject = Page.options()): ActivityScenario<SingleTabBrowserActivity> =
        launch(options).also { assertTrue(tap(primaryWebView!!, url)) }

    @Test
    fun tabShowsInAWebViewWithItsUserAgentAndRewrites() {
        // This host loads in a WebView with the expected user agent. The loading text stays until
        // the client hears that the page has committed.
        openTab("https://agent.example.com/car")
        val view = tabWebView!!
        assertEquals("https://agent.example.com/car", shadowOf(view).lastLoadedUrl)
        assertEquals("TestAgent/1.0", view.settings.userAgentString)
        compose.onNodeWithText("Loading seller site...").assertExists()
        shadowOf(view).webViewClient.onPageCommitVisible(view, "https://agent.example.com/car")
        settle()
        compose.onNodeWithText("Loading seller site...").assertDoesNotExist()

        // Taps 0 to 48 on the old host and the hyphenated host are all taken from the view, and
        // the last is loaded on the new host as /49. The next tap, the 51st, is left to the
        // WebView (false).
        repeat(49) { assertTrue(tap(view, "http://old.example.net/$it")) }
        assertTrue(tap(view, "http://old-example.net/49"))
        assertEquals("https://new.example.net/49", shadowOf(view).lastLoadedUrl)
        assertFalse(tap(view, "http://old.example.net/50"))
        // Open in browser and Share both use the rewritten URL, not the tapped one.
        compose.onNodeWithContentDescription("Open in browser").performClick()
        assertEquals("https://new.example.net/49", nextStartedIntent()!!.dataString)
        compose.onNodeWithContentDescription("Share").performClick()
        val send = nextStartedIntent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://new.example.net/49", send.getStringExtra(Intent.EXTRA_TEXT))

        // An intent: URL is taken from the view and started with the same data string.
        assertTrue(tap(view, "intent://scan/#Intent;scheme=zxing;end"))
        assertEquals("intent://scan/#Intent;scheme=zxing;end", nextStartedIntent()!!.dataString)
    }

    @Test
    fun tabShowsInGeckoViewWithReferrerUserAgentAndRewrites() {
        openTab("https://gecko.example.org/agent.example/car")
        // This path opens in the Gecko session with the primary results page as referrer, and no
        // WebView is made. The session reports first paint before loadUri returns, so the loading
        // text is already gone.
        assertEquals("https://gecko.example.org/agent.example/car", tabSession.currentUri)
        assertEquals("https://www.example.com/appresults?q=car", tabSession.lastReferrer)
        assertEquals("TestAgent/1.0", tabSession.settings.userAgentOverride)
        assertNull(tabWebView)
        compose.onNodeWithText("Loading seller site...").assertDoesNotExist()

        // A rewritten load is refused and the new URL is loaded in its place, so history holds
        // only new-host entries, and going back from /49 lands on /48. After those 50 loads, a
        // further old-host URL is kept as given.
        repeat(49) { tabSession.loadUri("http://old.example.net/$it") }
        tabSession.loadUri("http://old-example.net/49")
        assertEquals("https://new.example.net/49", tabSession.currentUri)
        tabSession.goBack()
        assertEquals("https://new.example.net/48", tabSession.currentUri)
        tabSession.loadUri("http://old.example.net/last")
        assertEquals("http://old.example.net/last", tabSession.currentUri)

        // A mailto load is handed out as an intent and never enters history. With checkActivities
        // on, Robolectric throws ActivityNotFoundException for an intent that no activity
        // resolves, and the test expects that failure to stay inside the screen with the URI
        // unchanged.
        tabSession.loadUri("mailto:dealer@example.org")
        assertEquals("mailto:dealer@example.org", nextStartedIntent()!!.dataString)
        assertEquals("http://old.example.net/last", tabSession.currentUri)
        shadowOf(app).checkActivities(true)
        tabSession.loadUri("mailto:dealer@example.org")
        assertEquals("http://old.example.net/last", tabSession.currentUri)
    }

    @Test
    fun referrerIsDroppedForBlacklistedTabs() {
        // For the blacklisted host the referrer is empty. getReferrer with the list "private"
        // gives "" for a target on the private host and passes the referrer through for the seller
        // host.
        openTab("https://gecko.example.org/private.example.org/car")
        assertEquals("", tabSession.lastReferrer)
        assertEquals("", getReferrer("private", "https://www.example.com/", "https://private.example.org/"))
        assertEquals("https://www.example.com/", getReferrer("private", "https://www.example.com/", "https://seller.example.net/"))
    }

    @Test
    fun backAndForwardDriveTheGeckoSession() {
        openTab("https://gecko.example.org/one")
        tabSession.loadUri("https://gecko.example.org/two")
        // Settling after each step lets the back and forward states reach the buttons before they
        // are clicked.
        settle()
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals("https://gecko.example.org/one", tabSession.currentUri)
        settle()
        compose.onNodeWithContentDescription("Forward").performClick()
        assertEquals("https://gecko.example.org/two", tabSession.currentUri)
    }

    @Test
    fun closeButtonClosesTheTabAndTheDialog() {
        openTab("https://gecko.example.org/one")
        // Two Close buttons exist while the tab is open, and index 1 closes the tab. A later tap
        // opens the tab again.
        compose.onAllNodesWithContentDescription("Close")[1].performClick()
        compose.onNodeWithContentDescription("Open in browser").assertDoesNotExist()
        assertTrue(tap(primaryWebView!!, "https://seller.example.net/car"))
        compose.onNodeWithContentDescription("Open in browser").assertExists()
    }

    @Test
    fun outsideLinkNoticeTakesTheUserBackOrLetsThemLeave() {
        val options = Page.options().put("extLinkNotice", JSONObject("""{"show":true,"message":"You are leaving."}"""))
        val scenario = openTab("https://seller.example.net/car", options)
        // With show true in extLinkNotice, the notice appears once the tab page commits, and "No
        // take me back" closes the tab.
        shadowOf(tabWebView).webViewClient.onPageCommitVisible(tabWebView, "https://seller.example.net/car")
        settle()
        compose.onNodeWithText("You are leaving.").assertExists()
        compose.onNodeWithText("No take me back").performClick()
        compose.onNodeWithContentDescription("Open in browser").assertDoesNotExist()

        assertTrue(tap(primaryWebView!!, "https://seller.example.net/car"))
        compose.onNodeWithText("Yes, I want to leave").performClick()
        compose.onNodeWithText("You are leaving.").assertDoesNotExist()
        compose.onNodeWithContentDescription("Open in browser").assertExists()
        scenario.onActivity { it.finish() }
        assertEquals(1, scenario.result.resultCode)
        assertFalse(scenario.result.resultData.getBooleanExtra("showExtLinkNotice", true))
    }

    @Test
    fun logoPathTakesTheLastMatchAndItsDarkVariant() {
        val assets = app.assets
        val logos = "file:///android_asset/public/assets/source-logos/"
        // When several logo files match, the one for the more specific cars path is returned. The
        // dark flag picks the -white variant, and an unmatched host gives null.
        assertEquals(logos + "example.org_cars.png", getMatchingLogoPath(assets, "https://seller.example.org/cars/1", false))
        assertEquals(logos + "example.org-white.png", getMatchingLogoPath(assets, "https://seller.example.org/", true))
        assertNull(getMatchingLogoPath(assets, "https://other.example.net/", false))
    }
}
