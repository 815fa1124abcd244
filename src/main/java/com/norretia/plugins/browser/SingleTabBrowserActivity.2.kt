package com.norretia.plugins.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.getcapacitor.JSObject
import com.google.gson.Gson
import java.util.Locale
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession

/**
 * These are file-level and outlive any single composition. tabSession is created once and reused
 * by every call to SingleTabBrowser.
 */
var geckoRuntime: GeckoRuntime? = null
var tabSession = GeckoSession()
var primaryWebView: WebView? = null
var tabWebView: WebView? = null
var shouldDisplayExtLinkNotice = false

@SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
@Composable
fun SingleTabBrowser(primaryPathDismissTextMap: JSObject, primaryPathReloadMap: JSObject, primaryPathShareMap: JSObject, primaryPathSharePathMap: JSObject, primaryPathTitleTextMap: JSObject, tabUrlRewriteMap: JSObject, tabUrlUserAgentMap: JSObject, extLinkNotice: JSObject, primaryUrlRegexpWhitelist: String, primaryShareableUrlStripRegex: String, tabUrlRegexpWhitelist: String, tabUrlGeckoViewRegexpWhitelist: String, tabUrlReferrerRegexpBlacklist: String, initialUrl: String, runtime: GeckoRuntime?, darkTheme: Boolean, activity: Activity) {
    var intentUrl by remember { mutableStateOf(initialUrl) }
    // path of the current primary URL without slashes, used as key into the per-path maps
    val redirectPath = Uri.parse(intentUrl).path.toString().replace(
        "/".toRegex(),
        "",
    )
    // redirectPath is the key into all of the per-path maps. For example, /search/ gives the key
    // search, and an empty path gives an empty key.
    val primaryPathDismissText = primaryPathDismissTextMap.getString(redirectPath, "")
    val extLinkNoticeText = extLinkNotice.getString("message", "") ?: ""
    val primaryPathReload = primaryPathReloadMap.getBool(redirectPath)
    val primaryPathShare = primaryPathShareMap.getBool(redirectPath)
    val primaryPathSharePath = primaryPathSharePathMap.getString(redirectPath, "") ?: ""
    // This is recomputed from intentUrl on every recomposition, with every match of the strip
    // pattern removed.
    var shareableUrl = Regex(primaryShareableUrlStripRegex).replace(intentUrl, "")
    val primaryPathTitleText = primaryPathTitleTextMap.getString(redirectPath, "")

    var justSharedUrl by remember { mutableStateOf("") }
    // The value is empty until a tab reports a URL, so the share intents below then carry an empty
    // URL.
    val justSharedStrippedUrl = Regex(primaryShareableUrlStripRegex).replace(justSharedUrl, "")
    var showTabDialog by remember { mutableStateOf(false) }
    var tabUsesGeckoView by remember { mutableStateOf(false) }
    var webViewLoadingProgress by remember { mutableIntStateOf(0) }
    var topBarLoadingProgress by remember { mutableIntStateOf(0) }
    val shareIntent = Intent(Intent.ACTION_VIEW, Uri.parse(justSharedStrippedUrl))
    var shareText = Intent()
    shareText.setAction(Intent.ACTION_SEND)
    shareText.putExtra(Intent.EXTRA_TEXT, justSharedStrippedUrl)
    shareText.setType("text/plain")
    // Wrapping the intent in a chooser makes the system show an app picker instead of using a
    // default handler.
    shareText = Intent.createChooser(shareText, null)
    val primaryNavigator = rememberWebViewNavigator()
    val tabNavigator = rememberWebViewNavigator()
    // get Context
    val context = LocalContext.current

    val assetManager = context.assets

    var tabCanGoBack by remember { mutableStateOf(false) }
    var tabCanGoForward by remember { mutableStateOf(false) }
    var topBarLoadingWatch by remember { mutableStateOf(true) }

    // Floating bottom control state
    var jumpText by remember { mutableStateOf("Jump") }
    var showSaveButton by remember { mutableStateOf(true) }
    var showJumpTo by remember { mutableStateOf(false) }
    var currentPath by remember { mutableStateOf("") }

    var totalListings by remember { mutableStateOf("") }
    var averagePrice by remember { mutableStateOf("") }
    var lowestPrice by remember { mutableStateOf("") }
    var highestPrice by remember { mutableStateOf("") }

    // Floating control visibility flags
    var hideFloatingTopControls by remember { mutableStateOf(false) }
    var hideFloatingBottomControls by remember { mutableStateOf(false) }

    // JavaScript interface for bottom toolbar updates
    class BottomToolbarInterface {
        /**
         * Methods called from JavaScript run off the main thread. Each one therefore hops to the
         * UI thread before calling evaluateJavascript and before writing Compose state.
         */
        @JavascriptInterface
        fun updateJumpText() {
            activity.runOnUiThread {
                primaryWebView?.evaluateJavascript(
                    """
                        (function() {
                            const element = document.getElementById('appresults-jump-text');
                            return element ? element.textContent : 'Jump';
                        })();
                    """.trimIndent()
                ) { result ->
                    val cleanedResult = result?.replace("\"", "") ?: "Jump"
                    // evaluateJavascript hands back a JSON-encoded value, so text arrives wrapped
                    // in double quotes and a missing result arrives as the text null. Every double
                    // quote is removed, including any inside the text itself.
                    jumpText = if (cleanedResult.isNotEmpty() && cleanedResult != "null") cleanedResult else "Jump"
                }
            }
        }

        @JavascriptInterface
        fun updateSaveButton() {
            activity.runOnUiThread {
                primaryWebView?.evaluateJavascript(
                    """
                        (function() {
                            const saveButton = document.querySelector('.fixed-save-button');
                            const unsaveButton = document.querySelector('.fixed-unsave-button');

                            const saveHidden = saveButton ? saveButton.classList.contains('hide') : true;
                            const unsaveHidden = unsaveButton ? unsaveButton.classList.contains('hide') : true;

                            return !saveHidden ? 'save' : (!unsaveHidden ? 'unsave' : 'save');
                        })();
                    """.trimIndent()
                ) { result ->
                    val saveResult = result?.replace("\"", "") ?: "save"
                    // Anything other than save, including an unexpected value, shows the unsave
                    // state. The script itself reports save when neither button is visible.
                    showSaveButton = saveResult == "save"
                }
            }
        }

        @JavascriptInterface
        fun updateAppTrendsData() {
            activity.runOnUiThread {
                primaryWebView?.evaluateJavascript(
                    """
                    (function() {
                        const totalElement = document.getElementById('apptrends-total-records');
                        const averageElement = document.getElementById('apptrends-average-price');
                        const lowestElement = document.getElementById('apptrends-lowest-price');
                        const highestElement = document.getElementById('apptrends-highest-price');

                        console.log('AppTrends elements found:', {
                            total: !!totalElement,
                            average: !!averageElement,
                            lowest: !!lowestElement,
                            highest: !!highestElement
                        });

                        // Debug: Log actual element content
                        console.log('AppTrends element values:', {
                            total: totalElement ? totalElement.textContent : 'null',
                            average: averageElement ? averageElement.textContent : 'null',
                            lowest: lowestElement ? lowestElement.textContent : 'null',
                            highest: highestElement ? highestElement.textContent : 'null'
                        });

                        const data = {
                            total: totalElement ? totalElement.textContent || '' : '',
                            average: averageElement ? averageElement.textContent || '' : '',
                            lowest: lowestElement ? lowestElement.textContent || '' : '',
                            highest: highestElement ? highestElement.textContent || '' : ''
                        };

                        console.log('AppTrends JSON data:', JSON.stringify(data));
                        return JSON.stringify(data);
                    })();
                """.trimIndent()
                ) { result ->
                    try {
                        Log.d("AppTrends", "Raw result from JavaScript: $result")

                        // JavaScript null or undefined arrives as the text null and is treated the
                        // same as no result.
                        if (result != null && result.isNotEmpty() && result != "null") {
                            // Use Gson to parse the JSON
                            val gson = Gson()
                            // The script returns the output of JSON.stringify, and
                            // evaluateJavascript JSON-encodes that string again, so the result
                            // arrives double-encoded. This first parse unwraps it to the inner
                            // JSON text, and the second parse reads the object. For example,
                            // "{\"total\":\"12\"}" becomes {"total":"12"}, which becomes a map
                            // with total = 12.
                            val jsonString = gson.fromJson(result, String::class.java)
                            Log.d("AppTrends", "Parsed JSON string: $jsonString")

                            // Parse the JSON string into a Map
                            @Suppress("UNCHECKED_CAST")
                            val data = gson.fromJson(jsonString, Map::class.java) as Map<String, String>

                            totalListings = data["total"] ?: ""
                            averagePrice = data["average"] ?: ""
                            lowestPrice = data["lowest"] ?: ""
                            highestPrice = data["highest"] ?: ""

                            Log.d("AppTrends", "Data updated: total='$totalListings', avg='$averagePrice', low='$lowestPrice', high='$highestPrice'")
                        } else {
                            Log.d("AppTrends", "No data received or null result: $result")
                        }
                    } catch (e: Exception) {
                        Log.e("AppTrends", "Error parsing data: ${e.message}")
                        Log.e("AppTrends", "Raw result was: $result")
                    }
                }
            }
        }

        @JavascriptInterface
        fun updateModalState(hasTopModal: Boolean, hasBottomModal: Boolean) {
            activity.runOnUiThread {
                Log.d("ModalDetection", "Modal state updated: top=$hasTopModal, bottom=$hasBottomModal")
                // A modal reported at the top or bottom hides the matching floating controls until
                // the page reports a change.
                hideFloatingTopControls = hasTopModal
                hideFloatingBottomControls = hasBottomModal
            }
        }
    }

    // Create the JavaScript interface instance
    val bottomToolbarInterface = BottomToolbarInterface()

    // Tracks the primary page path and refreshes the AppTrends data on AppTrends pages
    val onPrimaryPageChanged = remember(bottomToolbarInterface) {
        { url: String ->
            val path = Uri.parse(url).path?.lowercase(Locale.ROOT) ?: ""
            // The path is lowercased first, so a path such as /AppTrends/x still matches.
            showJumpTo = path.contains("appresults") || path.contains("apptrends")
            currentPath = path
            if (path.contains("apptrends")) {
                // The AppTrends values are read 2 s after the page change. The posted call is not
                // cancelled if the user navigates again before it runs.
                Handler(Looper.getMainLooper()).postDelayed({ bottomToolbarInterface.updateAppTrendsData() }, 2000L)
            }
        }
    }
    val onPrimaryUrlChanged = remember(onPrimaryPageChanged) {
        { url: String ->
            intentUrl = url
            // Updating intentUrl recomposes this function, which recomputes redirectPath and every
            // per-path lookup from the new URL.
            onPrimaryPageChanged(url)
        }
    }
    // These setters are remembered so they keep the same identity across recompositions. Delegates
    // and child composables that hold them then keep writing into the same state.
    val setJustSharedUrl = remember { { url: String -> justSharedUrl = url } }
    val setTabCanGoBack = remember { { value: Boolean -> tabCanGoBack = value } }
    val setTabCanGoForward = remember { { value: Boolean -> tabCanGoForward = value } }
    val setShowTabDialog = remember { { value: Boolean -> showTabDialog = value } }
    val setTabUsesGeckoView = remember { { value: Boolean -> tabUsesGeckoView = value } }
    val setWebViewLoadingProgress = remember { { value: Int -> webViewLoadingProgress = value } }
    val setTopBarLoadingProgress = remember { { value: Int -> topBarLoadingProgress = value } }
    val setTopBarLoadingWatch = remember { { value: Boolean -> topBarLoadingWatch = value } }

    // Installs a MutationObserver that calls back into the bottom toolbar interface
    val setupBottomToolbarObserver = remember {
        {
            // The script calls window.atBottomToolbar, so the interface must be exposed to the
            // page under that name. Any earlier observer is disconnected first, so running this
            // again does not stack observers or fire the callbacks twice.
            primaryWebView?.evaluateJavascript(
                """
                    (function() {
                        // Remove existing observer if any
                        if (window.atBottomToolbarObserver) {
                            window.atBottomToolbarObserver.disconnect();
                        }

                        // Create new mutation observer
                        const observer = new MutationObserver(function(mutations) {
                            let shouldUpdateJump = false;
                            let shouldUpdateSave = false;
                            let shouldUpdateAppTrends = false;

                            mutations.forEach(function(mutation) {
                                if (mutation.type === 'childList') {
                                    // Check if jump text element changed
                                    const jumpElement = document.getElementById('appresults-jump-text');
                                    if (jumpElement && (mutation.target === jumpElement || mutation.target.contains(jumpElement))) {
                                        shouldUpdateJump = true;
                                    }

                                    // Check if any apptrends data elements changed
                                    const appTrendsElements = [
                                        'apptrends-total-records',
                                        'apptrends-average-price',
                                        'apptrends-lowest-price',
                                        'apptrends-highest-price'
                                    ];

                                    appTrendsElements.forEach(function(elementId) {
                                        const element = document.getElementById(elementId);
                                        if (element && (mutation.target === element || mutation.target.contains(element))) {
                                            shouldUpdateAppTrends = true;
                                        }
                                    });
                                } else if (mutation.type === 'attributes' && mutation.attributeName === 'class') {
                                    // Check if save/unsave buttons' hide class changed
                                    if (mutation.target.classList.contains('fixed-save-button') ||
                                        mutation.target.classList.contains('fixed-unsave-button')) {
                                        shouldUpdateSave = true;
                                    }
                                }
                            });

                            // Call native functions when updates are needed
                            if (shouldUpdateJump) {
                                window.atBottomToolbar.updateJumpText();
                            }
                            if (shouldUpdateSave) {
                                window.atBottomToolbar.updateSaveButton();
                            }
                            if (shouldUpdateAppTrends) {
                                window.atBottomToolbar.updateAppTrendsData();
                            }
                        });

                        // Start observing
                        observer.observe(document.body, {
                            childList: true,
                            subtree: true,
                            attributes: true,
                            attributeFilter: ['class']
                        });

                        window.atBottomToolbarObserver = observer;

                        return 'Observer setup complete';
                    })();
                """.trimIndent(),
                null
            )
        }
    }

    val onCloseTab = remember(runtime) {
        {
            // The session is opened only when a runtime exists, so it is stopped only in that
            // case.
            if (runtime != null) {
                tabSession.stop()
            }
            setTabUsesGeckoView(false)
            setTopBarLoadingWatch(true)
            // Clearing justSharedUrl empties the URL used by the tab share intents.
            justSharedUrl = ""
        }
    }

    // Jump To onClick lambda
    val onJumpToClick = remember {
        {
            primaryWebView?.evaluateJavascript(
                """
                    (function() {
                        const element = document.getElementById('appresults-jump-text');
                        if (element && element.click) {
                            element.click();
                        }
                    })();
                """.trimIndent(),
                null
            )
        }
    }

    // Save search onClick lambda
    val onToggleSaveSearch = remember(bottomToolbarInterface) {
        {
            // The choice between save and unsave comes from the current button state. After the
            // script returns, the state is read back from the page rather than flipped locally.
            val script = if (showSaveButton) "window.AT.saveCurrentSearch();" else "window.AT.unsaveCurrentSearch();"
            primaryWebView?.evaluateJavascript(script) { bottomToolbarInterface.updateSaveButton() }
        }
    }

    val onShowFeedback = remember {
        {
            // Optional chaining keeps the script from throwing when UserVoice is not on the page.
            primaryWebView?.evaluateJavascript(
                """
                    (function() {
                        window?.UserVoice?.push(['show'])
                    })();
                """.trimIndent(),
                null
            )
        }
    }

    val onScrollToTop = remember {
        {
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

    // The theme is set on the activity on every recomposition.
    if (darkTheme) {
        activity.setTheme(R.style.Theme_TempestBrowser)
    } else {
        activity.setTheme(R.style.Theme_TempestBrowser_Light)
    }

    if (primaryPathSharePath != "") {
        // redirectPath is used as a regular expression here. Every match in shareableUrl is
        // replaced with the configured share path. This runs only when a share path is set for the
        // current path.
        shareableUrl = Regex(redirectPath).replace(shareableUrl, primaryPathSharePath)
    }

    // This share intent carries the primary page URL after stripping and path rewriting. The tab
    // dialog shares the tab URL instead.
    var turboImportShareText = Intent()
    turboImportShareText.setAction(Intent.ACTION_SEND)
    turboImportShareText.putExtra(Intent.EXTRA_TEXT, shareableUrl)
    turboImportShareText.setType("text/plain")
    turboImportShareText = Intent.createChooser(turboImportShareText, null)

    // Initialize the tab session only once
    if (!tabSession.isOpen && runtime != null) {
        // Open the session with the runtime
        tabSession.open(runtime)

        // Delegates are attached only in the call that opens the session. tabSession is top-level
        // and stays open, so these delegates keep the setters captured at that moment.
        tabSession.contentDelegate = GeckoContentDelegate(setTopBarLoadingWatch)
        tabSession.promptDelegate = GeckoPromptDelegate(activity)
        tabSession.navigationDelegate = GeckoTabSessionNavigationDelegate(
            context,
            tabUrlRewriteMap,
            setJustSharedUrl,
            setTabCanGoBack,
            setTabCanGoForward
        )
        tabSession.progressDelegate = GeckoProgressDelegate(setTopBarLoadingProgress, setTopBarLoadingWatch)
    }

    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        SingleTabBrowserTopBar(
            primaryPathTitleText,
            darkTheme,
            hideFloatingTopControls,
            primaryPathDismissText,
            activity,
            primaryPathShare,
            context,
            turboImportShareText,
            primaryPathReload,
            primaryNavigator
        )
    }, bottomBar = {
        SingleTabBrowserBottomBar(
            darkTheme,
            showJumpTo,
            hideFloatingBottomControls,
            onJumpToClick,
            onToggleSaveSearch,
            onShowFeedback,
            onScrollToTop,
            currentPath,
            jumpText,
            showSaveButton,
            totalListings,
            averagePrice,
            lowestPrice,
            highestPrice
        )
    }) { padding ->
        SingleTabBrowserContent(
            padding,
            primaryNavigator,
            primaryUrlRegexpWhitelist,
            tabUrlRegexpWhitelist,
            onPrimaryUrlChanged,
            setShowTabDialog,
            setJustSharedUrl,
            setTopBarLoadingWatch,
            darkTheme,
            setupBottomToolbarObserver,
            onPrimaryPageChanged,
            bottomToolbarInterface,
            activity,
            intentUrl
        )
    }

    if (showTabDialog) {
        // GeckoView tabs report progress through the session delegate, WebView tabs through the WebView
        val tabLoadingProgress = if (tabUsesGeckoView) topBarLoadingProgress else webViewLoadingProgress
        val dialogProperties = DialogProperties(
            dismissOnBackPress = true, usePlatformDefaultWidth = false
        )
        Dialog(
            onDismissRequest = remember(onCloseTab) {
                {
                    onCloseTab()
                    // onCloseTab does not hide the dialog, so the dismiss path clears
                    // showTabDialog here as well.
                    showTabDialog = false
                }
            }, properties = dialogProperties
        ) {
            SingleTabBrowserTabDialog(
                assetManager,
                darkTheme,
                onCloseTab,
                showTabDialog,
                context,
                shareIntent,
                shareText,
                tabLoadingProgress,
                tabNavigator,
                tabUsesGeckoView,
                tabCanGoBack,
                tabCanGoForward,
                tabUrlRewriteMap,
                tabUrlUserAgentMap,
                tabUrlGeckoViewRegexpWhitelist,
                tabUrlReferrerRegexpBlacklist,
                setJustSharedUrl,
                setTabUsesGeckoView,
                setWebViewLoadingProgress,
                setTopBarLoadingWatch,
                topBarLoadingWatch,
                intentUrl,
                justSharedUrl,
                extLinkNoticeText,
                activity
            )
        }
    }
}
