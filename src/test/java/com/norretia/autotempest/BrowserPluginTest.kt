/*
 * Robolectric tests of the Browser plug-in, driven through Page as the web page would drive it.
 * They check that MainActivity registers the plug-in, and that open refuses missing required
 * options and an empty initialUrl without starting an activity. They also check that a full option
 * set reaches the browser intent, and that browser results return to the page as listener events.
 */
package com.norretia.autotempest

import android.app.Activity
import android.content.Intent
import com.norretia.plugins.browser.BrowserPlugin
import com.norretia.plugins.browser.SingleTabBrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserPluginTest {
    @Test
    fun appStartLoadsTheBrowserPlugin() {
        val page = Page.start()
        // The plug-in is looked up under "Browser", the same id that Page.call uses by default.
        assertTrue(page.activity.bridge.getPlugin("Browser").instance is BrowserPlugin)
    }

    @Test
    fun openRejectsEachMissingRequiredOption() {
        val page = Page.start()
        // Maps each required option to the exact error message expected when it is left out.
        val missing = mapOf(
            "initialUrl" to "Must provide initialUrl",
            "primaryPathDismissTextMap" to "Must provide primaryPathDismissTextMap",
            "primaryPathReloadMap" to "Must provide primaryPathReloadMap",
            "primaryPathShareMap" to "Must provide primaryPathShareMap",
            "primaryPathSharePathMap" to "Must provide primaryPathSharePathMap",
            "primaryPathTitleTextMap" to "Must provide primaryPathTitleTextMap",
        )
        for ((option, message) in missing) {
            // Page.options() builds a fresh object on every call, so each pass removes only its
            // own key. The option name is used as the assert message, so a failure names the
            // option.
            val options = Page.options().apply { remove(option) }
            assertNull(option, page.open(options))
            assertEquals(option, message, page.nextMessage().getJSONObject("error").getString("message"))
        }
        // A present but empty initialUrl is refused with its own message.
        assertNull(page.open(Page.options().put("initialUrl", "")))
        assertEquals("initialUrl must not be empty", page.nextMessage().getJSONObject("error").getString("message"))
    }

    @Test
    fun openStartsTheBrowserWithEveryOptionAndResolves() {
        val page = Page.start()
        val intent = page.open(Page.options().put("theme", "dark"))!!
        assertTrue(page.nextMessage().getBoolean("success"))
        assertEquals(SingleTabBrowserActivity::class.java.name, intent.component!!.className)
        assertEquals("https://www.example.com/appresults?q=car", intent.getStringExtra("initialUrl"))
        assertEquals("dark", intent.getStringExtra("theme"))
        // The Kotlin literal doubles the backslash, so the extra holds the regex with a single
        // backslash, just as it appeared in the options.
        assertEquals("gecko\\.example\\.org", intent.getStringExtra("tabUrlGeckoViewRegexpWhitelist"))
        assertTrue(intent.getStringExtra("primaryPathTitleTextMap")!!.contains("Market trends"))
        assertTrue(intent.getStringExtra("extLinkNotice")!!.contains("seller"))
    }

    @Test
    fun browserResultsReachThePageAsEvents() {
        val page = Page.start()
        page.addListener("primaryWebViewUrlChange")
        page.addListener("extLinkNoticeDismiss")
        // RESULT_OK with a url extra arrives at the page as event data carrying that url.
        val urlChange = page.finishBrowser(
            page.open(Page.options())!!, Activity.RESULT_OK, Intent().putExtra("url", "https://www.example.com/apptrends")
        )
        assertEquals("https://www.example.com/apptrends", urlChange.getJSONObject("data").getString("url"))

        // Result code 1 with showExtLinkNotice false is what onSecondaryActionClick sets, and it
        // reaches the page as the dismissal event.
        val dismissal = page.finishBrowser(page.open(Page.options())!!, 1, Intent().putExtra("showExtLinkNotice", false))
        assertEquals(false, dismissal.getJSONObject("data").getBoolean("showExtLinkNotice"))
    }
}
