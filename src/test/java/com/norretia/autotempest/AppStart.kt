/*
 * Runs one scripted session under Robolectric. Listeners are added before Browser.open so that the
 * browser's result comes back as an event. The browser is then launched from the intent that open
 * produced, and its screen is printed and saved as a PNG. Each remaining argument is tapped as a
 * link in the primary WebView. Finally the first Close control is clicked, and the result code and
 * the event the page receives are printed.
 */
package com.norretia.autotempest

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.norretia.plugins.browser.BrowserScreen
import com.norretia.plugins.browser.SingleTabBrowserActivity
import com.norretia.plugins.browser.primaryWebView
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (./start OPTIONS.json [LINK...]): MainActivity under Robolectric, driven only as its
 * web page drives it. Not part of the test suite: its name matches no test pattern.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Arguments come from the start.args system property split on spaces, with blank pieces
        // dropped. The first argument must be the options file, since first() throws on an empty
        // list.
        val args = System.getProperty("start.args").orEmpty().split(" ").filter { it.isNotBlank() }
        BrowserScreen.reset(compose)
        val page = Page.start()
        page.addListener("primaryWebViewUrlChange")
        page.addListener("extLinkNoticeDismiss")
        val intent = page.open(JSONObject(File(args.first()).readText()))
        println("Browser.open answered: ${page.nextMessage()}")
        // A null intent means open started no activity, for example when an option was rejected,
        // so only the answer above is printed.
        if (intent == null) return
        // This clears what the application recorded as started before the launch, so a later read
        // of the next started intent reflects the taps.
        shadowOf(BrowserScreen.app).clearNextStartedActivities()

        // Launching for a result lets scenario.result be read after the Close click ends the
        // activity.
        val scenario = ActivityScenario.launchActivityForResult<SingleTabBrowserActivity>(intent)
        BrowserScreen.settle()
        printScreen("The browser screen shows")
        scenario.onActivity {
            val root = it.window.decorView
            // The bitmap takes the decor view's measured size, and NATIVE graphics mode lets the
            // view draw real pixels. PNG is lossless, so the quality value of 100 has no effect.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/browser-screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("Saved target/browser-screen.png")

        for (link in args.drop(1)) {
            val handled = BrowserScreen.tap(primaryWebView!!, link)
            println("Tapped $link: " + if (handled) "kept from the primary page" else "loaded in the primary page")
            BrowserScreen.nextStartedIntent()?.let { println("  handed to the OS: ${it.action} ${it.dataString}") }
            printScreen("  the screen shows")
        }

        // Index 0 is the first node whose content description is "Close".
        compose.onAllNodesWithContentDescription("Close")[0].performClick()
        val result = scenario.result
        println("The browser closed with result code ${result.resultCode}")
        println("The page received: ${page.finishBrowser(intent, result.resultCode, result.resultData)}")
    }

    /**
     * Walks every root's semantics tree depth first, collecting each text and each bracketed
     * content description, then joins them with " | ". With no roots, only the title is printed.
     */
    private fun printScreen(title: String) {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
        println("$title: ${texts.joinToString(" | ")}")
    }
}
