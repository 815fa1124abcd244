package com.norretia.plugins.browser

import android.annotation.SuppressLint
import android.content.Intent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri

import com.getcapacitor.JSObject
import com.google.android.gms.ads.MobileAds

import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView

/**
 * Holds the most recently created tab WebView; each onCreated below overwrites it.
 */
private lateinit var tabWebView: WebView

@Composable
fun TabWebView(
    modifier: Modifier = Modifier,
    navigator: WebViewNavigator,
    primaryUrl: String,
    secondaryUrl: String,
    secondarySession: GeckoSession,
    tabUrlRewriteMap: JSObject,
    tabUrlUserAgentMap: JSObject,
    tabUrlGeckoViewRegexpWhitelist: String,
    tabUrlReferrerRegexpBlacklist: String,
    isGecko: Boolean,
    onSecondaryUrlChange: (String) -> Unit,
    onTabIsGecko: (Boolean) -> Unit,
    onTabWebViewLoadProgress: (Int) -> Unit,
    onShowProgressDialogChange: (Boolean) -> Unit,
    isVisible: Boolean
) {
    // Always check the referrer value to ensure it's current
    val referrerToUse = getReferrer(tabUrlReferrerRegexpBlacklist, primaryUrl, secondaryUrl)
    // The last user agent whose regexp key matches the secondary URL wins
    var userAgentString: String? = null
    // Later matching keys overwrite earlier ones, in JSObject key order.
    val mapUrlKeys = tabUrlUserAgentMap.keys()
    while (mapUrlKeys.hasNext()) {
        val key = mapUrlKeys.next()
        // An invalid regexp key throws here and aborts composition.
        val regexp = key.toRegex()
        val ua = tabUrlUserAgentMap.getString(key)
        if (regexp.containsMatchIn(secondaryUrl)) {
            userAgentString = ua
        }
    }
    // An empty URL renders nothing and reports neither engine.
    if (secondaryUrl != "") {
        val regexWhitelist = tabUrlGeckoViewRegexpWhitelist.toRegex()
        val matchWhitelist = regexWhitelist.containsMatchIn(secondaryUrl)
        // isGecko forces GeckoView even when the whitelist does not match.
        if (matchWhitelist || isGecko) {
            onTabIsGecko(true)
            val url = secondaryUrl
            // The factory runs once per view, so a later secondaryUrl or referrer does not reload
            // this GeckoView.
            AndroidView(
                factory = { context ->
                    // Gecko - Secondary GeckoView
                    val geckoView = GeckoView(context)
                    val urlLoader = GeckoSession.Loader().uri(url).referrer(referrerToUse)
                    geckoView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    geckoView.setSession(secondarySession)
                    if (!userAgentString.isNullOrEmpty()) {
                        // The override is only ever set here, so a value from an earlier match
                        // stays on the shared session.
                        secondarySession.settings.userAgentOverride = userAgentString
                    }
                    secondarySession.load(urlLoader)
                    geckoView
                }, modifier = modifier
            )
        } else {
            onTabIsGecko(false)
            val context = LocalContext.current
            // Secondary WebView (target URL) - Separate state from primary
            val secondaryWebViewState = rememberWebViewState(url = secondaryUrl)
            // Setup secondary WebView client with navigation interception
            @SuppressLint("VisibleForTests", "SetJavaScriptEnabled") val secondaryWvClient =
                remember {
                    // remember has no keys, so this client keeps the referrer, rewrite map and
                    // callbacks from the first composition, and later values are ignored.
                    object : AccompanistWebViewClient() {
                        /**
                         * The counter lives as long as the remembered client and is never reset,
                         * so the cap of 50 spans all navigations, not one chain of rewrites.
                         */
                        var rewriteGuard = 0
                        private val maxRewrites = 50

                        override fun onPageCommitVisible(
                            view: WebView?, url: String?
                        ) {
                            super.onPageCommitVisible(view, url)
                            onSecondaryUrlChange(url.toString())
                            // Only hide progress if we don't need to show external link notice
                            if (!shouldDisplayExtLinkNotice) {
                                onShowProgressDialogChange(false)
                            }
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView?, request: WebResourceRequest?
                        ): Boolean {
                            // A null request becomes the text "null", which is not a network URL
                            // and so takes the intent path.
                            val reqUrl = request?.url.toString()
                            val uri = reqUrl.toUri()
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing component and selector keeps the intent implicit, so only
                            // activities that accept BROWSABLE VIEW intents can receive it.
                            intent.component = null
                            intent.selector = null
                            request?.requestHeaders?.put("Referer", referrerToUse)
                            if (URLUtil.isNetworkUrl(reqUrl)) {
                                val rewriteUrlKeys = tabUrlRewriteMap.keys()
                                while (rewriteUrlKeys.hasNext()) {
                                    val key = rewriteUrlKeys.next()
                                    val regexp = key.toRegex()
                                    val url = tabUrlRewriteMap.getString(key)
                                    // The first key that matches wins and ends the loop; JSObject
                                    // key order decides which one that is.
                                    if (regexp.containsMatchIn(reqUrl)) {
                                        val replaced = reqUrl.replace(
                                            key, url ?: key
                                        )
                                        // Safety limit to prevent infinite rewrite loops
                                        if (rewriteGuard < maxRewrites) {
                                            onSecondaryUrlChange(replaced)
                                            rewriteGuard++
                                        }
                                        // Returning false lets the WebView load reqUrl as is; once
                                        // the cap is reached, matching URLs load without a
                                        // rewrite.
                                        return false
                                    }
                                }
                                onSecondaryUrlChange(reqUrl)
                                // Let the WebView load the URL itself
                                return false
                            }
                            // Catch errors when it's a non-http url like intent
                            try {
                                // If no activity handles the intent, the failure is swallowed and
                                // the navigation is simply dropped.
                                context.startActivity(intent)
                            } catch (e: Exception) {
                            }
                            // true stops the WebView from loading a non-network URL itself.
                            return true
                        }
                    }
                }
            // Also created once, so progress goes to the first callback passed in.
            val secondaryWvChromeClient = remember {
                object : AccompanistWebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                        onTabWebViewLoadProgress(newProgress)
                    }
                }
            }
            // Create secondary WebView
            com.norretia.plugins.browser.WebView(
                state = secondaryWebViewState,
                modifier = modifier.fillMaxSize(),
                navigator = navigator,
                onCreated = { wv ->
                    tabWebView = wv
                    configureWebView(wv, userAgentString)
                    wv.loadUrl(secondaryUrl)
                },
                client = secondaryWvClient,
                chromeClient = secondaryWvChromeClient,
                context = context,
                isVisible = isVisible
            )
        }
    }
}

fun configureWebView(
    webView: WebView,
    userAgentOverride: String?
) {
    // Only null falls back; an empty string is applied as the user agent.
    if (userAgentOverride != null) {
        webView.settings.userAgentString = userAgentOverride
    } else {
        // Fall back to a Chrome mobile UA
        webView.settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.43 Mobile Safari/537.36"
    }
    webView.settings.setDomStorageEnabled(true)
    webView.settings.setJavaScriptEnabled(true)
    webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
    webView.settings.setLoadsImagesAutomatically(true)
    webView.settings.setBlockNetworkImage(false)
    webView.settings.supportMultipleWindows()
    webView.settings.setUseWideViewPort(true)
    webView.settings.setBuiltInZoomControls(true)
    webView.settings.setDisplayZoomControls(false)
    webView.settings.setSupportZoom(true)
    webView.settings.setDefaultTextEncodingName("utf-8")
    webView.settings.setMediaPlaybackRequiresUserGesture(false)
    webView.settings.setDatabaseEnabled(true)
    webView.settings.setLoadWithOverviewMode(true)
    webView.settings.setAllowContentAccess(true)
    webView.settings.setAllowFileAccess(true)
    // Third-party cookies are allowed for this WebView only.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    // Registers the WebView with the Mobile Ads SDK.
    MobileAds.registerWebView(webView)
}
