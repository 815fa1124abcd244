package com.norretia.plugins.browser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.getcapacitor.JSObject
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

class GeckoTabSessionNavigationDelegate(
    var context: Context,
    var tabUrlRewriteMap: JSObject,
    var onSecondaryUrlChange: (url: String) -> Unit,
    var onTabCanGoBackChange: (canGoBack: Boolean) -> Unit,
    var onTabCanGoForwardChange: (canGoForward: Boolean) -> Unit
) : GeckoSession.NavigationDelegate {

    /**
     * Each rewritten URL comes back through onLoadRequest and may match again, so this count caps
     * rewrites at maxRewrites. After that, matching URLs load unchanged.
     */
    var rewriteGuard = 0

    private val maxRewrites = 50

    override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
        this.onTabCanGoBackChange(canGoBack)
    }

    override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {
        this.onTabCanGoForwardChange(canGoForward)
    }

    override fun onLoadRequest(
        session: GeckoSession,
        request: GeckoSession.NavigationDelegate.LoadRequest
    ): GeckoResult<AllowOrDeny>? {
        val url = request.uri
        val uri: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        // Only http and https URLs reach the rewrite map; other schemes go to the OS.
        if (URLUtil.isNetworkUrl(url)) {
            val keys = tabUrlRewriteMap.keys()

            while(keys.hasNext()) {
                val key = keys.next()
                // Map keys are regex patterns, and the first key that matches wins.
                val regex = key.toRegex()
                val value = tabUrlRewriteMap.getString(key)

                if (regex.containsMatchIn(url)) {
                    // Each match of the key is replaced by the value as literal text. A null value
                    // leaves the URL unchanged.
                    val rewrittenUrl = regex.replace(url) { value ?: it.value }

                        if (rewriteGuard < maxRewrites) {
                            session.loadUri(rewrittenUrl)
                            this.onSecondaryUrlChange.invoke(rewrittenUrl)
                            rewriteGuard++
                            // The original request is denied once the rewritten URL has been
                            // queued with loadUri.
                            return GeckoResult.fromValue(AllowOrDeny.DENY)
                        }

                        return GeckoResult.fromValue(AllowOrDeny.ALLOW)
                    }
                }

            // Requests for a new window are loaded in this session instead.
            if (request.target == GeckoSession.NavigationDelegate.TARGET_WINDOW_NEW) {
                session.loadUri(url)
            }

            this.onSecondaryUrlChange.invoke(url);
            return GeckoResult.fromValue(AllowOrDeny.ALLOW)
        }

        // We know the URL isn't http/https, so we send it to the OS.
        try {
            context.startActivity(intent)
            // The outside app has it, so the engine does not load it too.
            return GeckoResult.fromValue(AllowOrDeny.DENY)
        } catch (e: Exception) {
            // Denies the load when no activity handles the URI or the launch fails.
            return GeckoResult.fromValue(AllowOrDeny.DENY)
        }
    }

    override fun onLocationChange(
        session: GeckoSession,
        url: String?,
        perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>,
        hasUserGesture: Boolean
    ) {
        super.onLocationChange(session, url, perms, hasUserGesture)
        // A null location is reported as an empty string.
        this.onSecondaryUrlChange.invoke(url ?: "")
    }
}
