package com.norretia.plugins.browser

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norretia.plugins.browser.ui.theme.ionic_theme_dark_surfaceVariant
import com.norretia.plugins.browser.ui.theme.md_theme_light_onPrimary
import com.norretia.plugins.browser.ui.theme.md_theme_light_surfaceVariant

/**
 * File-level reference shared by every caller; the scroll-to-top action depends on it being set.
 */
private var primaryWebView: WebView? = null

// Action icons of the top app bar: share, refresh and scroll to top.
@Composable
private fun topBarActions(
    showShare: Boolean?,
    context: Context,
    intent: Intent,
    showRefresh: Boolean?,
    navigator: WebViewNavigator,
    useThemeColor: Boolean,
    centerAlignedTopAppBar: androidx.compose.foundation.layout.RowScope
) {
    // A null flag hides the button just like false.
    if (showShare == true) {
        // Keyed on context and intent so the click lambda is rebuilt only when either changes.
        val onShare = remember(context, intent) {
            {
                context.startActivity(intent)
            }
        }
        IconButton(onClick = onShare) {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = "Share",
                tint = if (useThemeColor) md_theme_light_onPrimary else LocalContentColor.current
            )
        }
    }
    if (showRefresh == true) {
        val onReload = remember(navigator) {
            {
                navigator.reload()
            }
        }
        IconButton(onClick = onReload) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Refresh",
                tint = if (useThemeColor) md_theme_light_onPrimary else LocalContentColor.current
            )
        }
    }
    // No keys, so this lambda is created once; it still reads primaryWebView when clicked, so a
    // WebView assigned later is used, and a click while it is null does nothing.
    val onScrollTop = remember<() -> Unit> {
        {
            // The script result is ignored because the callback is null.
            primaryWebView?.evaluateJavascript(
                """
                    window.scrollTo({
                        top: 0,
                        left: 0,
                        behavior: 'smooth'
                    });
                """.trimIndent(),
                null
            )
        }
    }
    IconButton(onClick = onScrollTop) {
        Icon(
            imageVector = Icons.Filled.ArrowUpward,
            contentDescription = "Scroll to top",
            tint = if (useThemeColor) md_theme_light_onPrimary else LocalContentColor.current
        )
    }
}

@Composable
internal fun singleTabBottomBar(
    useDarkColors: Boolean,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onHome: () -> Unit,
    onMenu: () -> Unit,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    state5: MutableState<Boolean>,
    state6: MutableState<Boolean>,
    state7: MutableState<Boolean>,
    state8: MutableState<Boolean>,
    state9: MutableState<String>
) {
    // The bar is composed only when state1 is true and state2 is false; otherwise nothing is
    // drawn.
    if (state1.value!! && state2.value!! == false) {
        BottomAppBar(
            modifier = Modifier.height(90.dp),
            containerColor = if (useDarkColors) ionic_theme_dark_surfaceVariant else md_theme_light_surfaceVariant
        ) {
            // Passes the bar's RowScope so the actions are laid out inside this row.
            bottomBarActions(
                onBack = onBack,
                onForward = onForward,
                onHome = onHome,
                onMenu = onMenu,
                menuExpanded = state3,
                useDarkColors = useDarkColors,
                canGoBack = state4,
                canGoForward = state5,
                linkToSubmit = state6,
                redditTitle = state7,
                canReddit = state8,
                redditUrl = state9,
                scope = this
            )
        }
    }
}
