/*
 * Exposes a JavaScript-callable Browser plugin that validates the call's options, packs them into
 * an Intent and starts SingleTabBrowserActivity for a result. load must run before open, because
 * it captures the host activity and registers the launcher that open uses. When the launched
 * activity returns, its result code and extras become events for JavaScript listeners: RESULT_OK
 * with a url extra emits primaryWebViewUrlChange, and RESULT_FIRST_USER emits
 * extLinkNoticeDismiss.
 */
package com.norretia.plugins.browser

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.gson.Gson

@CapacitorPlugin(name = "Browser")
class BrowserPlugin : Plugin() {
    /**
     * Set in load from the bridge's activity; reading it earlier throws because it is lateinit.
     */
    private lateinit var activity: AppCompatActivity

    /**
     * Registered once in load, since androidx only accepts result registrations before the
     * activity reaches STARTED.
     */
    private lateinit var browserActivityResultLauncher: ActivityResultLauncher<Intent>

    override fun load() {
        activity = bridge.activity
        // Both result codes are checked independently, but a result carries one code, so at most
        // one event fires per return; without an extras bundle, no event fires.
        browserActivityResultLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            val data = result.data
            val extras = data?.extras
            if (result.resultCode == Activity.RESULT_OK && extras != null) {
                // If the url key is absent or null, getString yields null and nothing is emitted.
                extras.getString("url")?.let { onPrimaryWebViewUrlChange(it) }
            }
            if (result.resultCode == Activity.RESULT_FIRST_USER && extras != null) {
                // getBoolean returns false for a missing key, so a RESULT_FIRST_USER result
                // without that key reports showExtLinkNotice as false.
                onExtLinkNoticeDismiss(extras.getBoolean("showExtLinkNotice"))
            }
        }
    }

    @PluginMethod
    fun open(call: PluginCall) {
        val primaryPathDismissTextMapJson: JSObject? = call.getObject("primaryPathDismissTextMap")

        val primaryPathReloadMapJson: JSObject? = call.getObject("primaryPathReloadMap")

        val primaryPathShareMapJson: JSObject? = call.getObject("primaryPathShareMap")

        val primaryPathSharePathMapJson: JSObject? = call.getObject("primaryPathSharePathMap")

        val primaryPathTitleTextMapJson: JSObject? = call.getObject("primaryPathTitleTextMap")

        val primaryUrlRegexpWhitelist: String? = call.getString("primaryUrlRegexpWhitelist")
        val primaryShareableUrlStripRegex: String? = call.getString("primaryShareableUrlStripRegex")
        val tabUrlRegexpWhitelist: String? = call.getString("tabUrlRegexpWhitelist")
        val tabUrlGeckoViewRegexpWhitelist: String? = call.getString("tabUrlGeckoViewRegexpWhitelist")
        val tabUrlReferrerRegexpBlacklist: String? = call.getString("tabUrlReferrerRegexpBlacklist")

        val tabUrlRewriteMapJson: JSObject? = call.getObject("tabUrlRewriteMap")

        val tabUrlUserAgentMapJson: JSObject? = call.getObject("tabUrlUserAgentMap")

        val theme: String? = call.getString("theme")

        val initialUrl: String? = call.getString("initialUrl")

        val extLinkNotice: JSObject? = call.getObject("extLinkNotice")

        val gson = Gson()

        // Checks run in this order, so a call missing several required options is rejected with
        // the first message only, and nothing is launched after a rejection.
        if (initialUrl == null) {
            call.reject("Must provide initialUrl")
            return
        }

        if (initialUrl.isEmpty()) {
            call.reject("initialUrl must not be empty")
            return
        }

        if (primaryPathDismissTextMapJson == null) {
            call.reject("Must provide primaryPathDismissTextMap")
            return
        }

        if (primaryPathReloadMapJson == null) {
            call.reject("Must provide primaryPathReloadMap")
            return
        }

        if (primaryPathShareMapJson == null) {
            call.reject("Must provide primaryPathShareMap")
            return
        }

        if (primaryPathSharePathMapJson == null) {
            call.reject("Must provide primaryPathSharePathMap")
            return
        }

        if (primaryPathTitleTextMapJson == null) {
            call.reject("Must provide primaryPathTitleTextMap")
            return
        }

        // Map options travel as Gson JSON strings and the rest as plain strings, each under the
        // same key it had in the call; optional values are passed even when null.
        val intent = Intent(context, SingleTabBrowserActivity::class.java).apply {
            putExtra("primaryPathDismissTextMap", gson.toJson(primaryPathDismissTextMapJson))
            putExtra("primaryPathReloadMap", gson.toJson(primaryPathReloadMapJson))
            putExtra("primaryPathShareMap", gson.toJson(primaryPathShareMapJson))
            putExtra("primaryPathSharePathMap", gson.toJson(primaryPathSharePathMapJson))
            putExtra("primaryPathTitleTextMap", gson.toJson(primaryPathTitleTextMapJson))
            putExtra("primaryUrlRegexpWhitelist", primaryUrlRegexpWhitelist)
            putExtra("primaryShareableUrlStripRegex", primaryShareableUrlStripRegex)
            putExtra("tabUrlRegexpWhitelist", tabUrlRegexpWhitelist)
            putExtra("tabUrlGeckoViewRegexpWhitelist", tabUrlGeckoViewRegexpWhitelist)
            putExtra("tabUrlReferrerRegexpBlacklist", tabUrlReferrerRegexpBlacklist)
            putExtra("tabUrlRewriteMap", gson.toJson(tabUrlRewriteMapJson))
            putExtra("tabUrlUserAgentMap", gson.toJson(tabUrlUserAgentMapJson))
            putExtra("theme", theme)
            putExtra("extLinkNotice", gson.toJson(extLinkNotice))
            putExtra("initialUrl", initialUrl)
        }

        browserActivityResultLauncher.launch(intent)

        // Resolves as soon as the activity is launched; whatever the browser reports back arrives
        // later through listeners, not through this call.
        call.resolve()
    }

    private fun onPrimaryWebViewUrlChange(url: String) {
        val data = JSObject()
        data.put("url", url)
        notifyListeners("primaryWebViewUrlChange", data)
    }

    private fun onExtLinkNoticeDismiss(showExtLinkNotice: Boolean) {
        val data = JSObject()
        data.put("showExtLinkNotice", showExtLinkNotice)
        notifyListeners("extLinkNoticeDismiss", data)
    }
}
