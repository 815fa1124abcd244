package com.norretia.plugins.browser

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norretia.plugins.browser.ui.theme.md_theme_light_onPrimary

// Button content: the current label followed by a drop-down arrow.
@Composable
private fun RowScope.MenuDropdownContent(
    isPrimaryToolbar: Boolean,
    label: MutableState<String>
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text and arrow share one colour rule so they always match: onPrimary on the primary
        // toolbar, otherwise the surrounding content colour.
        Text(
            text = label.value,
            color =
                if (isPrimaryToolbar) md_theme_light_onPrimary
                else LocalContentColor.current,
            fontSize = 16.sp
        )
        Spacer(Modifier.size(4.dp))
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint =
                if (isPrimaryToolbar) md_theme_light_onPrimary
                else LocalContentColor.current
        )
    }
}

@Composable
private fun saveIconContent(
    isPrimaryToolbar: Boolean,
    menuOpen: MutableState<Boolean>
) {
    // Icon and description both follow menuOpen: true gives the outlined star with "Save", false
    // the filled star with "Unsave".
    Icon(
        imageVector = if (menuOpen.value) Icons.Default.StarBorder else Icons.Default.Star,
        contentDescription =
            if (menuOpen.value) "Save"
            else "Unsave",
        tint = if (isPrimaryToolbar) md_theme_light_onPrimary
        else LocalContentColor.current
    )
}

@Composable
fun singleTabBrowserContent(
    navigator: WebViewNavigator,
    url: String,
    fallbackUrl: String,
    onExpandContractEff: (String) -> Unit,
    onControllerCreated: (String) -> Unit,
    btnStruc: (String) -> Unit,
    pruneStruc: (String) -> Unit,
    isPrimaryToolbar: Boolean,
    onBack: () -> Unit,
    onShare: (String) -> Unit,
    bti: BottomToolbarInterface,
    activity: Activity,
    title: MutableState<String>,
    padding: PaddingValues
) {
    // Reading title.value here subscribes this composable, so a title change recomposes it and
    // passes the new title down.
    val pageTitle = title.value
    // The copyNode and clearCacheNode references are remembered per bti, so recompositions reuse
    // the same function objects until bti changes instead of passing PrimaryWebView a new bound
    // reference each time.
    PrimaryWebView(
        title = pageTitle,
        navigator = navigator,
        url = url,
        fallbackUrl = fallbackUrl,
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
        onEvaluatedJavascript = onExpandContractEff,
        onControllerCreated = onControllerCreated,
        btnStruc = btnStruc,
        pruneStruc = pruneStruc,
        isPrimaryToolbar = isPrimaryToolbar,
        onBack = onBack,
        onShare = onShare,
        copyNode = remember(bti) { bti::copyNode },
        clearCacheNode = remember(bti) { bti::clearCacheNode },
        bti = bti,
        activity = activity
    )
}

// Closes the menu, then runs the chosen action.
private fun dismissAndInvoke(menuOpen: MutableState<Boolean>, action: () -> Unit) {
    // The menu is closed before the action runs, so it stays closed even if the action throws.
    menuOpen.value = false
    action()
}
