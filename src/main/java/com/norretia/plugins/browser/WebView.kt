/*
 * Wraps accompanist's WebView composable for the browser screens. The android WebView is built
 * from the caller's context rather than the composition's own. Before the view reaches the
 * caller's onCreated, its background is set from darkTheme. The navigator, the web view client and
 * the chrome client are passed through unchanged.
 */
package com.norretia.plugins.browser

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import com.google.accompanist.web.AccompanistWebChromeClient
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.WebViewNavigator
import com.google.accompanist.web.WebViewState
import com.norretia.plugins.browser.ui.theme.ionic_theme_dark_surfaceVariant

/**
 * The browser's web view: accompanist's WebView, built on the given context, with its background
 * following the theme so a dark page area doesn't flash white while loading.
 */
@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    navigator: WebViewNavigator,
    onCreated: (android.webkit.WebView) -> Unit,
    client: AccompanistWebViewClient,
    chromeClient: AccompanistWebChromeClient = remember { AccompanistWebChromeClient() },
    context: Context,
    darkTheme: Boolean,
) {
    // The call is fully qualified because this function is itself named WebView, so a bare call
    // would recurse into it. The background is set before the caller's onCreated runs, so that
    // callback can still change it.
    com.google.accompanist.web.WebView(
        state = state,
        modifier = modifier,
        navigator = navigator,
        onCreated = { webView ->
            webView.setBackgroundColor(
                if (darkTheme) ionic_theme_dark_surfaceVariant.toArgb() else android.graphics.Color.WHITE
            )
            onCreated(webView)
        },
        client = client,
        chromeClient = chromeClient,
        factory = { android.webkit.WebView(context) },
    )
}
