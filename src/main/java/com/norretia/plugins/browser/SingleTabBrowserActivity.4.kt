package com.norretia.plugins.browser

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import com.norretia.plugins.browser.ui.theme.md_theme_light_onPrimary

// The WebView the scroll-to-top action runs its script in.
private var primaryWebView: WebView? = null

// Top bar actions: optional share and refresh buttons, then a scroll-to-top button.
@Composable
private fun RowScope.BrowserActions(
    showShare: Boolean?,
    context: Context,
    intent: Intent,
    showRefresh: Boolean?,
    navigator: WebViewNavigator,
    tintOnPrimary: Boolean
) {
    // A null flag hides the button just as false does.
    if (showShare == true) {
        // Keyed on context and intent so a changed share intent gets a new lambda instead of
        // starting the stale one.
        val share = remember(context, intent) {
            {
                context.startActivity(intent)
            }
        }

        IconButton(onClick = share) {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = "Share",
                tint = if (tintOnPrimary) md_theme_light_onPrimary else LocalContentColor.current
            )
        }
    }

    if (showRefresh == true) {
        // Keyed on navigator so reload always targets the current one.
        val refresh = remember(navigator) {
            {
                navigator.reload()
            }
        }

        IconButton(onClick = refresh) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Refresh",
                tint = if (tintOnPrimary) md_theme_light_onPrimary else LocalContentColor.current
            )
        }
    }

    // No keys, so this lambda is built once, but it reads primaryWebView on each click, so it uses
    // whichever WebView is assigned then. While that is null, a click does nothing.
    val scrollToTop = remember {
        {
            // The script's result is not needed, so no callback is passed.
            primaryWebView?.evaluateJavascript(
                "window.scrollTo({\n" + "    top: 0,\n" + "    left: 0,\n" + "    behavior: 'smooth'\n" + "});",
                null
            )
        }
    }

    // Shown whatever the share and refresh flags are.
    IconButton(onClick = scrollToTop) {
        Icon(
            imageVector = Icons.Filled.ArrowUpward,
            contentDescription = "Scroll to top",
            tint = if (tintOnPrimary) md_theme_light_onPrimary else LocalContentColor.current
        )
    }
}

// Single-line page title, ellipsized when too long.
@Composable
private fun BrowserTitle(title: String, tintOnPrimary: Boolean) {
    Text(
        text = title,
        color = if (tintOnPrimary) md_theme_light_onPrimary else LocalContentColor.current,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
