package com.norretia.plugins.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.norretia.plugins.browser.ui.theme.ionic_theme_dark_surfaceVariant
import com.norretia.plugins.browser.ui.theme.md_theme_light_onPrimary
import com.norretia.plugins.browser.ui.theme.md_theme_light_surfaceVariant
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession

/**
 * Single file-level session shared by every caller in this file; resetTab closes and reopens this
 * same object rather than creating a new one.
 */
private var tabSession = GeckoSession()

// State readers and writers used by the single-tab browser screen.
private fun readCurrentUrl(state: MutableState<String>): String = state.value

private fun readPageTitle(state: MutableState<String>): String = state.value

private fun readCanGoBack(state: MutableState<Boolean>): Boolean = state.value

private fun writeCanGoBack(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProgress(state: MutableIntState): Int = state.intValue

private fun readLastProgress(state: MutableIntState): Int = state.intValue

private fun readShowMenu(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowPermissionDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowPermissionDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowSearchDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowSearchDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readErrorMessage(state: MutableState<String>): String = state.value

private fun readFullscreen(state: MutableState<Boolean>): Boolean = state.value

private fun writeFullscreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingPermission(state: MutableState<Boolean>): Boolean = state.value

private fun writePendingPermission(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHost(state: MutableState<String>): String = state.value

private fun readSearchQuery(state: MutableState<String>): String = state.value

private fun readTabName(state: MutableState<String>): String = state.value

private fun readTabIconUrl(state: MutableState<String>): String = state.value

private fun readPendingDownloadUrl(state: MutableState<String>): String = state.value

private fun readIsBlank(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsBlank(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHidden(state: MutableState<Boolean>): Boolean = state.value

private fun writeHidden(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Stores the typed text and forwards it to the caller's listener.
private fun onUrlInputChange(onValueChange: (String) -> Unit, state: MutableState<String>, text: String) {
    // The state is written before the listener runs, so a listener that reads the same state sees
    // the new text.
    writeCurrentUrl(state, text)
    onValueChange(text)
}

// Clears the title, updates both flags and restarts the tab session if it is open.
private fun resetTab(
    onFirstFlag: (Boolean) -> Unit,
    onSecondFlag: (Boolean) -> Unit,
    runtime: GeckoRuntime?,
    state: MutableState<String>
) {
    // The title is cleared and the first flag is raised before the session restarts, so the screen
    // already shows the reset state while the page reloads.
    writePageTitle(state, "")
    onFirstFlag(true)
    onSecondFlag(false)
    // Only a session that is already open is restarted, so a closed session stays closed here.
    if (tabSession.isOpen) {
        tabSession.close()
        // With a null runtime the session is closed and not reopened, so the tab is left with no
        // open session.
        if (runtime != null) {
            tabSession.open(runtime)
        }
    }
}

/**
 * Opt-in is needed because the Material 3 top app bars used here are marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SingleTabBrowserTopBar(
    host: String?,
    darkTheme: Boolean,
    isBlank: MutableState<Boolean>,
    url: String?,
    activity: Activity,
    canGoBack: Boolean?,
    context: Context,
    intent: Intent,
    isLoading: Boolean?,
    navigator: WebViewNavigator
) {
    // A blank tab draws no top bar at all; neither branch below runs.
    if (!readIsBlank(isBlank)) {
        // A null or empty host falls back to the left-aligned bar, which shows the raw URL instead
        // of the host.
        if (!host.isNullOrEmpty()) {
            CenterAlignedTopAppBar(
                title = { CenterTopAppBarTitle(host, darkTheme) },
                navigationIcon = {
                    IconButton(onClick = { activity.finish() }) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = "Close",
                            tint = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current
                        )
                    }
                },
                actions = { CenterTopAppBarActions(canGoBack, context, intent, isLoading, navigator, darkTheme) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (darkTheme) ionic_theme_dark_surfaceVariant else md_theme_light_surfaceVariant
                )
            )
        } else {
            TopAppBar(
                title = {
                    Text(
                        text = url ?: "",
                        color = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { activity.finish() }) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = "Close",
                            tint = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current
                        )
                    }
                },
                actions = { TopAppBarActions(canGoBack, context, intent, isLoading, navigator, darkTheme) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (darkTheme) ionic_theme_dark_surfaceVariant else md_theme_light_surfaceVariant
                )
            )
        }
    }
}
