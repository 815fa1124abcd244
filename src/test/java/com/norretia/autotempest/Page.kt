package com.norretia.autotempest

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/**
 * The web page's side of MainActivity: it calls the bridge as the page's JavaScript does
 * (androidBridge.postMessage) and reads what comes back to it (window.Capacitor.fromNative).
 */
class Page(val activity: MainActivity) {
    private val webView = activity.bridge.webView
    private val androidBridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private var callbackId = 0

    /** Sends one plug-in call; returns the page's next message. */
    fun call(methodName: String, options: JSONObject = JSONObject(), pluginId: String = "Browser"): JSONObject {
        androidBridge.postMessage(
            JSONObject().put("callbackId", "${++callbackId}").put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString()
        )
        return nextMessage()
    }

    fun addListener(eventName: String) = call("addListener", JSONObject().put("eventName", eventName))

    /** Runs what the plug-in thread and the main thread have queued; the last message to the page. */
    fun nextMessage(): JSONObject {
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView).lastEvaluatedJavascript ?: return JSONObject()
        return JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
    }

    /** Browser.open with these options; the intent that it starts the browser with. */
    fun open(options: JSONObject): Intent? {
        call("open", options)
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    /** Hands the browser's result back to MainActivity, as the system does when the browser ends. */
    fun finishBrowser(intent: Intent, resultCode: Int, data: Intent?): JSONObject {
        shadowOf(activity).receiveResult(intent, resultCode, data)
        return nextMessage()
    }

    companion object {
        /** Starts MainActivity, with the WebView package that Robolectric lacks filled in. */
        fun start(): Page {
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.android.webview"
                versionName = "120.0.6099.43"
            })
            return Page(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }

        /** Browser.open's options: the required ones, with the optional ones that the screen reads. */
        fun options() = JSONObject(
            """{"initialUrl":"https://www.example.com/appresults?q=car",
            "primaryPathDismissTextMap":{"appresults":"Back to search"},
            "primaryPathReloadMap":{"apptrends":true},
            "primaryPathShareMap":{"apptrends":true},
            "primaryPathSharePathMap":{"apptrends":"trends"},
            "primaryPathTitleTextMap":{"apptrends":"Market trends"},
            "primaryUrlRegexpWhitelist":"^https://www\\.example\\.com/",
            "primaryShareableUrlStripRegex":"\\?.*$",
            "tabUrlRegexpWhitelist":"^https://",
            "tabUrlGeckoViewRegexpWhitelist":"gecko\\.example\\.org",
            "tabUrlReferrerRegexpBlacklist":"private\\.example\\.org",
            "tabUrlRewriteMap":{"http://old.example.net":"https://new.example.net"},
            "tabUrlUserAgentMap":{"agent\\.example":"TestAgent/1.0"},
            "extLinkNotice":{"show":false,"message":"You are leaving for a seller's site."}}"""
        )
    }
}
