package com.norretia.plugins.browser

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.getcapacitor.JSObject
import com.norretia.plugins.browser.ui.theme.ionic_theme_dark_surfaceVariant
import com.norretia.plugins.browser.ui.theme.md_theme_light_onPrimary
import com.norretia.plugins.browser.ui.theme.md_theme_light_surfaceVariant
import org.mozilla.geckoview.GeckoSession

// Bottom toolbar of the single-tab browser screen with back and forward controls and a load
// progress bar. While a Gecko session is active, navigation goes through tabSession; otherwise
// it goes through the WebView navigator.
@Composable
private fun BottomBar(
    darkTheme: Boolean,
    progress: Int,
    navigator: WebViewNavigator,
    sessionState: MutableState<Boolean>,
    canGoBackState: MutableState<Boolean>,
    canGoForwardState: MutableState<Boolean>
) {
    // Box with TopStart stacks its children. The progress indicator comes after the bar, so it is
    // drawn over the bar's top edge.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        BottomAppBar(
            containerColor = if (darkTheme) {
                ionic_theme_dark_surfaceVariant
            } else {
                md_theme_light_surfaceVariant
            }
        ) {
            // A click navigates only the active engine, checked by sessionState. The enabled flag
            // ORs both engines' flags, so it can be true because of the inactive engine.
            IconButton(
                onClick = {
                    if (sessionActive(sessionState) && canGoBackFlag(canGoBackState)) {
                        tabSession.goBack()
                    } else if (!sessionActive(sessionState) && navigator.canGoBack) {
                        navigator.navigateBack()
                    }
                },
                enabled = canGoBackFlag(canGoBackState) || navigator.canGoBack
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = if (darkTheme &&
                        (canGoBackFlag(canGoBackState) || navigator.canGoBack)
                    ) {
                        md_theme_light_onPrimary
                    } else {
                        LocalContentColor.current
                    }
                )
            }
            // The weighted spacer takes all free width, which pushes the forward button to the far
            // end.
            Spacer(Modifier.weight(1f))
            // Follows the same rule as the back button, using the forward flags.
            IconButton(
                onClick = {
                    if (sessionActive(sessionState) && canGoForwardFlag(canGoForwardState)) {
                        tabSession.goForward()
                    } else if (!sessionActive(sessionState) && navigator.canGoForward) {
                        navigator.navigateForward()
                    }
                },
                enabled = canGoForwardFlag(canGoForwardState) || navigator.canGoForward
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowForward,
                    contentDescription = "Forward",
                    tint = if (darkTheme &&
                        (canGoForwardFlag(canGoForwardState) || navigator.canGoForward)
                    ) {
                        md_theme_light_onPrimary
                    } else {
                        LocalContentColor.current
                    }
                )
            }
        }

        // The bar shows only while progress is not exactly 100. Dividing by 100f maps the 0–100
        // percentage onto the 0–1 range the indicator takes, so 45 becomes 0.45.
        if (progress != 100) {
            LinearProgressIndicator(
                progress = progress / 100f,
                modifier = Modifier.fillMaxWidth(),
                trackColor = Color.LightGray
            )
        }
    }
}

// Web content area, blurred while the blur flag is set.
@Composable
private fun WebContent(
    navigator: WebViewNavigator,
    pluginObject: JSObject,
    pluginMethod: JSObject,
    initialUrl: String,
    initialTitle: String,
    onUrlChanged: (String) -> Unit,
    onTitleChanged: (String) -> Unit,
    onLoadingChanged: (Boolean) -> Unit,
    onSessionEvent: (String) -> Unit,
    darkTheme: Boolean,
    blurState: MutableState<Boolean>,
    urlState: MutableState<String>,
    titleState: MutableState<String>,
    sessionState: MutableState<Boolean>,
    paddingValues: PaddingValues
) {
    TabWebView(
        modifier = Modifier
            .padding(paddingValues)
            .fillMaxSize()
            .blur(radius = if (isBlurred(blurState)) {
                3.dp
            } else {
                0.dp
            }),
        navigator = navigator,
        currentUrl = currentUrl(urlState),
        currentTitle = currentTitle(titleState),
        geckoSession = tabSession,
        pluginObject = pluginObject,
        pluginMethod = pluginMethod,
        initialUrl = initialUrl,
        initialTitle = initialTitle,
        sessionActive = sessionActive(sessionState),
        onUrlChanged = onUrlChanged,
        onTitleChanged = onTitleChanged,
        onLoadingChanged = onLoadingChanged,
        onSessionEvent = onSessionEvent,
        darkTheme = darkTheme
    )
}

/**
 * One GeckoSession shared by every use in this file. The back and forward buttons and TabWebView
 * all act on this same instance.
 */
private var tabSession: GeckoSession = GeckoSession()
