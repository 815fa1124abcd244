/*
 * Builds the Compose screen for one browser tab: a top bar, the page, a back/forward bar with a
 * progress line, and a loading card laid over the page. The page comes either from the WebView
 * navigator or from tabSession, depending on the Gecko flag. SingleTabBrowserTabDialog wraps its
 * plain parameters in remembered MutableState holders through stateOf and passes them down to
 * BottomBar, WebContent and CardContent. One holder, cardShown, both blurs the page and shows the
 * card. The shouldDisplayExtLinkNotice flag decides whether CardContent adds the outside-link
 * notice and its two buttons, and onSecondaryActionClick clears that flag.
 */
package com.norretia.plugins.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.progressSemantics
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.getcapacitor.JSObject
import com.google.accompanist.web.WebViewNavigator
import com.norretia.plugins.browser.ui.theme.ionic_theme_dark_surfaceVariant
import com.norretia.plugins.browser.ui.theme.md_theme_light_onPrimary
import com.norretia.plugins.browser.ui.theme.md_theme_light_surfaceVariant
import com.norretia.plugins.browser.ui.theme.seed
import org.mozilla.geckoview.GeckoSession

// State readers used by the tab dialog.
private fun sessionActive(state: MutableState<Boolean>): Boolean = state.value

private fun canGoBackFlag(state: MutableState<Boolean>): Boolean = state.value

private fun canGoForwardFlag(state: MutableState<Boolean>): Boolean = state.value

private fun isBlurred(state: MutableState<Boolean>): Boolean = state.value

private fun currentUrl(state: MutableState<String>): String = state.value

private fun currentTabUrl(state: MutableState<String>): String = state.value

// A state holding value, started over from it whenever value changes.
@Composable
private fun <T> stateOf(value: T): MutableState<T> = remember(value) { mutableStateOf(value) }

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
    // Box stacks its children, so the progress line drawn after the app bar sits over the bar's
    // top edge rather than below it.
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
            // Back goes through tabSession only while the Gecko flag is set and through the
            // navigator only while it is clear. The button is enabled when either source reports
            // history.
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
            // The weighted Spacer takes all free width, pushing the forward button to the far end
            // of the bar.
            Spacer(Modifier.weight(1f))
            // Forward mirrors back: tabSession is used while the Gecko flag is set, the navigator
            // while it is clear.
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

        // The line is hidden only at exactly 100; any other value, including one above 100, keeps
        // it drawn.
        if (progress != 100) {
            // Progress is a whole percentage mapped to 0..1, so 45 becomes 0.45f.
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
    tabUrlRewriteMap: JSObject,
    tabUrlUserAgentMap: JSObject,
    tabUrlGeckoViewRegexpWhitelist: String,
    tabUrlReferrerRegexpBlacklist: String,
    onSecondaryUrlChange: (String) -> Unit,
    onTabIsGecko: (Boolean) -> Unit,
    onTabWebViewLoadProgress: (Int) -> Unit,
    onShowProgressDialogChange: (Boolean) -> Unit,
    darkTheme: Boolean,
    blurState: MutableState<Boolean>,
    primaryUrlState: MutableState<String>,
    tabUrlState: MutableState<String>,
    sessionState: MutableState<Boolean>,
    paddingValues: PaddingValues
) {
    // Both URLs and the Gecko flag are read from their holders at composition. In the caller
    // blurState is cardShown, so the page blurs by 3.dp for as long as the loading card is up and
    // returns to 0.dp once it is dismissed.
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
        primaryUrl = currentUrl(primaryUrlState),
        secondaryUrl = currentTabUrl(tabUrlState),
        secondarySession = tabSession,
        tabUrlRewriteMap = tabUrlRewriteMap,
        tabUrlUserAgentMap = tabUrlUserAgentMap,
        tabUrlGeckoViewRegexpWhitelist = tabUrlGeckoViewRegexpWhitelist,
        tabUrlReferrerRegexpBlacklist = tabUrlReferrerRegexpBlacklist,
        isGecko = sessionActive(sessionState),
        onSecondaryUrlChange = onSecondaryUrlChange,
        onTabIsGecko = onTabIsGecko,
        onTabWebViewLoadProgress = onTabWebViewLoadProgress,
        onShowProgressDialogChange = onShowProgressDialogChange,
        darkTheme = darkTheme
    )
}

/**
 * Close, loading and notice card body, laid out inside the caller's column. Colours switch on
 * darkTheme: white on the dark card, grey otherwise.
 */
@Composable
fun ColumnScope.CardContent(
    dismissState: MutableState<Boolean>,
    darkTheme: Boolean,
    imageUrl: String?,
    isArchived: Boolean,
    progress: Int,
    noticeText: String,
    onAction: () -> Unit,
    activity: Activity,
    noticeState: MutableState<Boolean>,
) {
    // With End arrangement the close button sits alone at the top-right. The small negative offset
    // lifts it toward the card edge.
    Row(
        modifier = Modifier
            .offset(y = (-2).dp)
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Close only flips dismissState to false. In the caller that hides the card and removes
        // the blur, but leaves the tab open.
        IconButton(
            onClick = { dismissState.value = false }
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close",
                tint = if (darkTheme) Color.White else Color.LightGray,
            )
        }
    }
    // The -12.dp offset pulls the logo, bars and notice up toward the close row.
    Column(
        modifier = Modifier
            .offset(y = (-12).dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // A null image path falls back to a text label. isArchived picks between the two wordings.
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                modifier = Modifier
                    .height(35.dp),
                contentDescription = null,
            )
        } else {
            Text(
                modifier = Modifier.wrapContentSize(align = Alignment.Center),
                text = if (isArchived) {
                    "Loading archived listing..."
                } else {
                    "Loading seller site..."
                },
                textAlign = TextAlign.Center,
            )
        }
        Spacer(modifier = Modifier.height(20.dp))
        // The fraction is computed once per composition and read by the lambda, so 60 shows as
        // 0.6f.
        val curProgress = progress / 100f
        LinearProgressIndicator(
            color = if (darkTheme) Color.White else Color.LightGray,
            progress = { curProgress },
        )

        Spacer(modifier = Modifier.height(20.dp))
        // At 100 or above a check icon replaces the spinner; below 100 the indeterminate spinner
        // keeps turning.
        if (progress >= 100) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = "Completed",
                tint = seed,
                modifier = Modifier.size(25.dp),
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier
                    .progressSemantics()
                    .size(25.dp),
                color = if (darkTheme) Color.White else Color.LightGray
            )
        }

        // takeIf passes the flag through only when it is true, so the spacer and notice text are
        // composed only while shouldDisplayExtLinkNotice is set.
        shouldDisplayExtLinkNotice.takeIf { b -> b }?.let {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                modifier = Modifier.padding(horizontal = 24.dp),
                color = if (darkTheme) Color.White else Color.DarkGray,
                text = noticeText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    // The same flag gates the button row outside the column, so the notice text and its two
    // buttons appear or disappear together.
    shouldDisplayExtLinkNotice.takeIf { b -> b }?.let {
        Spacer(modifier = Modifier.height(20.dp))
        Row(
            modifier = Modifier
                .offset(y = (-12).dp)
                .align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(30.dp)
            ) {
                // In the caller, onAction is closeTab, so this button closes the tab and hides the
                // tab dialog. It also clears the card and the local notice holder.
                // shouldDisplayExtLinkNotice itself is left unchanged, so the notice can appear
                // again on a later card.
                Button(
                    border = BorderStroke(
                        1.dp,
                        if (darkTheme) Color.White else seed
                    ),
                    onClick = {
                        onAction()
                        dismissState.value = false
                        noticeState.value = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = if (darkTheme) Color.White else seed,
                    ),
                ) {
                    Text("No take me back")
                }
                // Unlike the other button this does not call onAction. The tab stays open, and
                // only the card and the notice flag are cleared.
                Button(
                    onClick = {
                        onSecondaryActionClick(activity, dismissState)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = seed,
                        contentColor = Color.White,
                    ),
                ) {
                    Text("Yes, I want to leave")
                }
            }

        }
    }

}

/**
 * "Yes, I want to leave": closes the loading card and reports to the page, with result code 1
 * (RESULT_FIRST_USER), that the outside-link notice was dismissed.
 */
fun onSecondaryActionClick(activity: Activity, dismissState: MutableState<Boolean>) {
    // Clearing dismissState hides the card in the caller at once. The flag change then stops
    // CardContent from composing the notice on any later card.
    dismissState.value = false
    shouldDisplayExtLinkNotice = false
    // setResult only records the code and extras. The calling activity receives them when this
    // activity finishes.
    activity.setResult(Activity.RESULT_FIRST_USER, Intent().putExtra("showExtLinkNotice", false))
}

/**
 * The tab: the tab URL in a WebView or GeckoView under a top bar (close, share, open in the
 * outside browser) and over the back/forward bar, with the loading card on top while
 * showProgressDialog is set. Closing the tab also hides the dialog, as back does.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SingleTabBrowserTabDialog(
    assetManager: AssetManager,
    darkTheme: Boolean,
    onCloseTab: () -> Unit,
    onShowTabDialogChange: (Boolean) -> Unit,
    context: Context,
    openInBrowserIntent: Intent,
    shareText: Intent,
    tabLoadingProgress: Int,
    tabNavigator: WebViewNavigator,
    tabUsesGeckoView: Boolean,
    tabCanGoBack: Boolean,
    tabCanGoForward: Boolean,
    tabUrlRewriteMap: JSObject,
    tabUrlUserAgentMap: JSObject,
    tabUrlGeckoViewRegexpWhitelist: String,
    tabUrlReferrerRegexpBlacklist: String,
    onSecondaryUrlChange: (String) -> Unit,
    onTabIsGecko: (Boolean) -> Unit,
    onTabWebViewLoadProgress: (Int) -> Unit,
    onShowProgressDialogChange: (Boolean) -> Unit,
    showProgressDialog: Boolean,
    primaryUrl: String,
    secondaryUrl: String,
    extLinkNoticeText: String,
    activity: Activity,
) {
    // One lambda serves both the top-bar close button and the card's "No take me back" button, so
    // both close the tab and hide the dialog in the same order.
    val closeTab = {
        onCloseTab()
        onShowTabDialogChange(false)
    }
    // cardShown is keyed on showProgressDialog. If the parameter stays true and the user closes
    // the card, the holder stays false across recompositions. When the parameter changes to false
    // and later back to true, a fresh holder starts at true and the card shows again.
    val cardShown = stateOf(showProgressDialog)
    // One holder is shared by the bottom bar and the page, so both read the same Gecko choice in a
    // composition.
    val geckoInUse = stateOf(tabUsesGeckoView)
    // The share and open-in-browser actions start the given intents on context as they are; the
    // dialog state is not changed.
    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        TopAppBar(
            title = SingleTabBrowserSharedContent.emptyTitleText,
            navigationIcon = {
                IconButton(onClick = closeTab, content = SingleTabBrowserSharedContent.closeIcon)
            },
            actions = {
                IconButton(onClick = { context.startActivity(shareText) }, content = SingleTabBrowserSharedContent.shareIcon)
                IconButton(onClick = { context.startActivity(openInBrowserIntent) }, content = SingleTabBrowserSharedContent.openInBrowserIcon)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = if (darkTheme) ionic_theme_dark_surfaceVariant else seed
            )
        )
    }, bottomBar = {
        BottomBar(darkTheme, tabLoadingProgress, tabNavigator, geckoInUse, stateOf(tabCanGoBack), stateOf(tabCanGoForward))
    }) { padding ->
        WebContent(
            tabNavigator,
            tabUrlRewriteMap,
            tabUrlUserAgentMap,
            tabUrlGeckoViewRegexpWhitelist,
            tabUrlReferrerRegexpBlacklist,
            onSecondaryUrlChange,
            onTabIsGecko,
            onTabWebViewLoadProgress,
            onShowProgressDialogChange,
            darkTheme,
            cardShown,
            stateOf(primaryUrl),
            stateOf(secondaryUrl),
            geckoInUse,
            padding
        )
        // The card is composed after WebContent in the same content slot, so it is drawn on top of
        // the page and centred in the full screen.
        if (cardShown.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Card(
                    modifier = Modifier.padding(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (darkTheme) ionic_theme_dark_surfaceVariant else Color.White
                    )
                ) {
                    // The logo path is looked up from secondaryUrl and the theme; a null result
                    // shows the text label instead. The archive check is a plain substring test,
                    // so any URL containing "archive" anywhere gets the archived wording. The
                    // notice holder is rebuilt whenever shouldDisplayExtLinkNotice changes.
                    CardContent(
                        cardShown,
                        darkTheme,
                        getMatchingLogoPath(assetManager, secondaryUrl, darkTheme),
                        secondaryUrl.contains("archive"),
                        tabLoadingProgress,
                        extLinkNoticeText,
                        closeTab,
                        activity,
                        stateOf(shouldDisplayExtLinkNotice)
                    )
                }
            }
        }
    }
}
