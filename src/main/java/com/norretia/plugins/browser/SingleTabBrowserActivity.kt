/*
 * Runs a browser screen: a primary WebView shows whitelisted pages, a full-width dialog shows
 * tab-whitelisted links in WebView or GeckoView, and other URLs go to other apps. The activity
 * sets up a process-wide GeckoRuntime once, parses theme, notice, per-path JSON maps and regex
 * extras from its intent, and passes them to SingleTabBrowser. That composable owns the screen
 * state and recomputes per-path settings from the primary URL on each recomposition. Page scripts
 * report DOM changes through a JavaScript interface named atBottomToolbar. Top-level vars share
 * the runtime, tab session and both WebViews across activity instances, and onDestroy closes the
 * session and destroys the views.
 */
package com.norretia.plugins.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.net.toUri
import com.getcapacitor.JSObject
import com.google.accompanist.web.AccompanistWebChromeClient
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.WebViewNavigator
import com.google.accompanist.web.rememberWebViewNavigator
import com.google.accompanist.web.rememberWebViewState
import com.google.android.gms.ads.MobileAds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.norretia.plugins.browser.ui.theme.TempestBrowserTheme
import com.norretia.plugins.browser.ui.theme.ThemeState
import com.norretia.plugins.browser.ui.theme.ionic_theme_dark_surfaceVariant
import com.norretia.plugins.browser.ui.theme.md_theme_light_onPrimary
import com.norretia.plugins.browser.ui.theme.md_theme_light_surfaceVariant
import java.util.Locale
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView

/**
 * Launched with string extras for theme, external-link notice, per-path JSON maps, URL regex
 * whitelists and the start URL. onCreate turns them into values and hands them to
 * SingleTabBrowser, which renders the whole screen. If the Gecko runtime cannot be brought up, the
 * activity finishes before any UI is set.
 */
class SingleTabBrowserActivity : ComponentActivity() {

	/**
	 * initializeGeckoRuntimeSafely returns a runtime or null and lets no Exception escape. Debug
	 * builds create a runtime with remote debugging, console output and about:config enabled.
	 * Other builds try GeckoRuntime.getDefault and, if that throws, record the exception and call
	 * create without settings. A throw from the debug create or from the fallback create lands in
	 * the outer catch, is recorded and becomes null, so callers must check the result.
	 */
	companion object {
		// safe GeckoRuntime initialization with comprehensive error handling
		private fun initializeGeckoRuntimeSafely(
			context: ComponentActivity,
			isDebug: Boolean
		): GeckoRuntime? {
			// Crashlytics keys set here attach to later reports from this process, so the
			// init_method value tells which path ran.
			val crashlytics = FirebaseCrashlytics.getInstance()
			return try {
				if (isDebug) {
					val settings = GeckoRuntimeSettings.Builder()
						.remoteDebuggingEnabled(true)
						.consoleOutput(true)
						.aboutConfigEnabled(true)
						.build()
					
					GeckoRuntime.create(context, settings)
				} else {
					// try getDefault first
					try {
						// The key is set before the call, so a crash inside getDefault is reported
						// with init_method getDefault; the catch then overwrites it with
						// create_fallback.
						crashlytics.setCustomKey("init_method", "getDefault")
						GeckoRuntime.getDefault(context)
					} catch (e: Exception) {
						// Fallback to create if getDefault fails
						crashlytics.setCustomKey("getDefault_failed", true)
						crashlytics.setCustomKey("init_method", "create_fallback")
						crashlytics.recordException(e)
						GeckoRuntime.create(context)
					}
				}
			} catch (e: Exception) {
				crashlytics.setCustomKey("gecko_init_completely_failed", true)
				crashlytics.recordException(e)
				null
			}
		}
	}
	
	/**
	 * Releases the tab session and both WebViews, which are top-level vars and would otherwise
	 * stay reachable after the activity is gone. Closing the session also lets the next
	 * SingleTabBrowser composition reopen it, since it opens the session only when isOpen is
	 * false. geckoRuntime is not cleared here and is reused by later activities.
	 */
	override fun onDestroy() {
		tabSession.close()
		
		primaryWebView?.destroy()
		tabWebView?.destroy()
		
		super.onDestroy()
	}

	/**
	 * Initializes the shared Gecko runtime on first use, then reads intent extras and sets the
	 * Compose content. setContent is reached only with a non-null geckoRuntime, because every
	 * failure path in the init block finishes the activity and returns.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// the runtime is only initialized once
		if (geckoRuntime === null) {
			// Any exception thrown in this block, including the two thrown on purpose below, goes
			// to the catch that records diagnostics and finishes the activity. When an earlier
			// activity already set geckoRuntime, the whole block is skipped.
			try {
				val crashlytics = FirebaseCrashlytics.getInstance()
				
				// enhanced crash context before GeckoView initialization
				crashlytics.setCustomKey("main_looper_thread",
					Looper.getMainLooper().thread.name)
				// These keys record thread and lifecycle state before the runtime is touched, so a
				// crash report from the init path carries them, including one from an attempt that
				// later fails.
				crashlytics.setCustomKey("current_thread", Thread.currentThread().name)
				crashlytics.setCustomKey("main_looper_alive",
					Looper.getMainLooper().thread.isAlive)
				crashlytics.setCustomKey("activity_finishing", isFinishing)
				crashlytics.setCustomKey("activity_destroyed", isDestroyed)
				crashlytics.setCustomKey("debug_build",
					0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
				)
				
				// thread validation before GeckoRuntime.create()
				val isMainThread = Looper.myLooper() == Looper.getMainLooper()
				// The init refuses to run off the main thread: it sets a key and throws, and the
				// catch below records it and finishes the activity.
				if (!isMainThread) {
					crashlytics.setCustomKey("not_main_thread", true)
					throw RuntimeException("GeckoRuntime must be initialized on main thread")
				}
				
				// FLAG_DEBUGGABLE is a single bit in applicationInfo.flags, and a non-zero AND
				// selects the debug runtime settings. For example, flags with that bit set give
				// isDebug true, and a release build without it gives false.
				val isDebug =
					0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
				
				// safe GeckoRuntime.create() call only with comprehensive error handling
				geckoRuntime = initializeGeckoRuntimeSafely(this, isDebug)
				
				// initializeGeckoRuntimeSafely reports failure by returning null rather than
				// throwing, so the null is turned into an exception here to reach the same finish
				// path as other failures.
				if (geckoRuntime == null) {
					crashlytics.setCustomKey("gecko_init_returned_null", true)
					throw RuntimeException("GeckoRuntime initialization returned null")
				}
				
				// this@runtime names the GeckoRuntime receiver of apply; the label makes that
				// explicit while the activity's members are also in scope.
				geckoRuntime?.apply runtime@{
					// WebExtension installation
					// persistent installation
					try {
						// Registers two built-in web extensions from the app's assets by resource
						// path and ID. If the first call throws, the second is not attempted. A
						// throw is recorded and not rethrown, so the activity still opens and the
						// runtime stays assigned.
						this@runtime.webExtensionController
							.ensureBuiltIn(
								"resource://android/assets/web-extensions/" +
									"block-scripts/",
								"block-scripts@autotempest.com"
							)

						this@runtime.webExtensionController
							.ensureBuiltIn(
								"resource://android/assets/web-extensions/" +
									"fbm-scroll-fix/",
								"fbm-scroll-fix@autotempest.com"
							)!!
					} catch(e: Exception) {
						crashlytics.setCustomKey("web_extension_failed", true)
						crashlytics.recordException(e)
					}
				}
				
			} catch (e: Exception) {
				// Diagnostics for any init failure: exception type, message or a placeholder when
				// it is null, and three flags telling whether the stack trace text mentions
				// Handler, Looper or GeckoRuntime. These are plain substring checks on the whole
				// trace, so a trace naming GeckoRuntimeSettings also sets the GeckoRuntime flag.
				val crashlytics = FirebaseCrashlytics.getInstance()
				crashlytics.setCustomKey("gecko_init_failure", true)
				crashlytics.setCustomKey("exception_type", e.javaClass.simpleName)
				crashlytics.setCustomKey("exception_message", e.message ?: "no message")
				
				val stackTrace = e.stackTraceToString()
				crashlytics.setCustomKey("is_handler_exception",
					stackTrace.contains("Handler"))
				crashlytics.setCustomKey("is_looper_exception",
					stackTrace.contains("Looper"))
				crashlytics.setCustomKey("is_gecko_runtime_exception",
					stackTrace.contains("GeckoRuntime"))
				
				crashlytics.recordException(e)
				
				// finish plus return ends onCreate before setContent. A null runtime leaves
				// geckoRuntime null, so the next onCreate retries the init.
				finish()
				return
			}
		}
		
		// One Gson instance parses every JSON extra into a JSObject in this method, including
		// those read inside setContent.
		val gson = Gson()
		
		// Both are filled from the intent extras when present. Without extras the theme stays null
		// and the notice string empty, which select system theming and no notice below.
		var currentTheme: String? = null
		var currentExtLinkNotice: String = ""
		
		// check intent for theme parameter
		val extras = intent?.getExtras()
		extras?.let { ext ->
			currentTheme = ext.getString("theme")
			currentExtLinkNotice = ext.getString("extLinkNotice") ?: ""
		}

		var extLinkNotice: JSObject =
			JSObject()

		// set initial theme based on the passed theme parameter
		currentTheme.let { theme ->
			if (theme !== null && theme != "system")
				// An explicit theme wins unless it is system: dark gives isDark true and any other
				// value, such as light, gives false. A null or system theme falls back to the
				// night bits of the current configuration, where UI_MODE_NIGHT_YES gives true.
				ThemeState.isDark = theme == "dark"
			else
				ThemeState.isDark =
					(resources.configuration.uiMode and
						Configuration.UI_MODE_NIGHT_MASK) ==
					Configuration.UI_MODE_NIGHT_YES
		}
		
		// The notice extra is JSON, and its show key sets the top-level
		// shouldDisplayExtLinkNotice, with a missing key meaning false. When the extra is empty
		// the flag is not touched and keeps its current process-wide value, while extLinkNotice
		// stays an empty object, so the message lookup later yields an empty string.
		currentExtLinkNotice.let { properties ->
			if (properties.isNotEmpty()) {
				extLinkNotice = gson.fromJson(
					properties, JSObject::class.java) ?: JSObject()
				
				shouldDisplayExtLinkNotice = extLinkNotice.getBool("show") ?: false
			}
		}

		// Everything below runs inside composition, so the extras are re-read and re-parsed
		// whenever this content lambda recomposes; the parsed objects are plain locals, not
		// remembered state.
		setContent {
			TempestBrowserTheme {
				// An absent, empty or "null" map extra becomes an empty JSObject.
				val primaryPathDismissTextMap =
					extras?.getString("primaryPathDismissTextMap") ?: ""
				val primaryPathReloadMap =
					extras?.getString("primaryPathReloadMap") ?: ""
				val primaryPathShareMap =
					extras?.getString("primaryPathShareMap") ?: ""
				val primaryPathSharePathMap =
					extras?.getString("primaryPathSharePathMap") ?: ""
				val primaryPathTitleTextMap =
					extras?.getString("primaryPathTitleTextMap") ?: ""
				val tabUrlRewriteMap =
					extras?.getString("tabUrlRewriteMap") ?: ""
				val tabUrlUserAgentMap =
					extras?.getString("tabUrlUserAgentMap") ?: ""
				
				// Each val is declared without a value and assigned in exactly one branch of the
				// if below, so Kotlin's definite-assignment rule ensures it is set before
				// SingleTabBrowser reads it.
				val primaryPathDismissText: JSObject
				val primaryPathReload: JSObject
				val primaryPathShare: JSObject
				val primaryPathSharePath: JSObject
				val primaryPathTitleText: JSObject
				val tabUrlRewrite: JSObject
				val tabUrlUserAgent: JSObject
				
				if (primaryPathDismissTextMap.isNotEmpty())
					primaryPathDismissText = gson.fromJson(
						primaryPathDismissTextMap, JSObject::class.java)
				else
					primaryPathDismissText = JSObject()
				
				if (primaryPathReloadMap.isNotEmpty())
					primaryPathReload = gson.fromJson(
						primaryPathReloadMap, JSObject::class.java)
				else
					primaryPathReload = JSObject()
				
				if (primaryPathShareMap.isNotEmpty())
					primaryPathShare = gson.fromJson(
						primaryPathShareMap, JSObject::class.java)
				else
					primaryPathShare = JSObject()
				
				if (primaryPathSharePathMap.isNotEmpty())
					primaryPathSharePath = gson.fromJson(
						primaryPathSharePathMap, JSObject::class.java)
				else
					primaryPathSharePath = JSObject()
				
				if (primaryPathTitleTextMap.isNotEmpty())
					primaryPathTitleText = gson.fromJson(
						primaryPathTitleTextMap, JSObject::class.java)
				else
					primaryPathTitleText = JSObject()
				
				// Keys of these two maps are regular expressions that TabWebView tests against tab
				// URLs, with the values used as replacement text or as a user agent. A null parse
				// result falls back to an empty object.
				if (tabUrlRewriteMap.isNotEmpty())
					tabUrlRewrite = gson.fromJson(
						tabUrlRewriteMap, JSObject::class.java) ?: JSObject()
				else
					tabUrlRewrite = JSObject()

				if (tabUrlUserAgentMap.isNotEmpty())
					tabUrlUserAgent = gson.fromJson(
						tabUrlUserAgentMap, JSObject::class.java) ?: JSObject()
				else
					tabUrlUserAgent = JSObject()
				
				// Each pattern defaults to .* when its extra is absent, and .* finds a match in
				// any URL. For the primary whitelist that means every non-empty URL stays in the
				// primary WebView, since shouldOverrideUrlLoading tests it before the tab
				// whitelist.
				val primaryUrlRegexpWhitelist =
					(extras?.getString("primaryUrlRegexpWhitelist") ?: ".*")
				// Matches of this pattern are deleted from URLs before sharing or opening them
				// elsewhere. With the default .*, Regex.replace removes the whole URL, so the
				// shared text is empty.
				val primaryShareableUrlStripRegex =
					(extras?.getString("primaryShareableUrlStripRegex") ?: ".*")
				val tabUrlRegexpWhitelist =
					(extras?.getString("tabUrlRegexpWhitelist") ?: ".*")
				val tabUrlGeckoViewRegexpWhitelist =
					(extras?.getString("tabUrlGeckoViewRegexpWhitelist") ?: ".*")
				val tabUrlReferrerRegexpBlacklist =
					(extras?.getString("tabUrlReferrerRegexpBlacklist") ?: ".*")
				
				// An absent start URL becomes an empty string, which is also the first value of
				// the primaryUrl state.
				val initialUrl =
					(extras?.getString("initialUrl") ?: "")
				

				// geckoRuntime is non-null here, since a null result finished the activity above;
				// the parameter stays nullable and SingleTabBrowser checks it. ThemeState.isDark
				// is read here and passed down as darkTheme.
				SingleTabBrowser(
					primaryPathDismissText,
					primaryPathReload,
					primaryPathShare,
					primaryPathSharePath,
					primaryPathTitleText,
					tabUrlRewrite,
					tabUrlUserAgent,
					extLinkNotice,
					primaryUrlRegexpWhitelist,
					primaryShareableUrlStripRegex,
					tabUrlRegexpWhitelist,
					tabUrlGeckoViewRegexpWhitelist,
					tabUrlReferrerRegexpBlacklist,
					initialUrl,
					geckoRuntime,
					ThemeState.isDark,
					this@SingleTabBrowserActivity
				)
			}
		}
	}
}

/**
 * Process-wide runtime assigned by the first successful onCreate and reused by later activity
 * instances; onDestroy does not reset it.
 */
var geckoRuntime: GeckoRuntime? = null
/**
 * The single GeckoSession shared by every tab the dialog shows. It is created when the file's
 * top-level properties initialize, opened lazily by SingleTabBrowser when a runtime exists, closed
 * by onDestroy and reopened by resetTab.
 */
var tabSession = GeckoSession()
/**
 * Set in PrimaryWebView's onCreated. The JavaScript helpers and scroll-to-top buttons reach the
 * page through it and do nothing while it is null.
 */
var primaryWebView: WebView? = null
/**
 * WebView of the current non-Gecko tab, set in TabWebView's onCreated and destroyed in onDestroy.
 */
var tabWebView: WebView? = null
/**
 * Set from the notice extra in onCreate. While true, the tab WebView client leaves the progress
 * dialog showing after a page becomes visible.
 */
var shouldDisplayExtLinkNotice = false

/**
 * Root composable: holds the screen state, derives per-path settings from primaryUrl and wires the
 * top bar, bottom bar, primary content and tab dialog. State changes come from page JavaScript
 * through BottomToolbarInterface, from the WebView clients and Gecko delegates through the setter
 * lambdas, and each change recomposes this function and rebuilds the derived values and intents.
 */
@SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
@Composable
fun SingleTabBrowser(primaryPathDismissTextMap: JSObject, primaryPathReloadMap: JSObject, primaryPathShareMap: JSObject, primaryPathSharePathMap: JSObject, primaryPathTitleTextMap: JSObject, tabUrlRewriteMap: JSObject, tabUrlUserAgentMap: JSObject, extLinkNotice: JSObject, primaryUrlRegexpWhitelist: String, primaryShareableUrlStripRegex: String, tabUrlRegexpWhitelist: String, tabUrlGeckoViewRegexpWhitelist: String, tabUrlReferrerRegexpBlacklist: String, initialUrl: String, runtime: GeckoRuntime?, darkTheme: Boolean, activity: Activity) {
    // remember keeps the first initialUrl; later primary navigations replace it through
    // onPrimaryUrlChanged, not through the parameter.
    var primaryUrl by remember { mutableStateOf(initialUrl) }
    // path of the current primary URL without slashes, used as key into the per-path maps
    val primaryPath = Uri.parse(primaryUrl).path.toString().replace(
        "/".toRegex(),
        "",
    )
    // primaryPath is the key into all of the per-path maps. For example, /search/ gives the key
    // search, and an empty path gives an empty key.
    val primaryPathDismissText = primaryPathDismissTextMap.getString(primaryPath, "")
    // Unlike the per-path lookups, the notice message is one fixed value taken from the notice
    // object's message key.
    val extLinkNoticeText = extLinkNotice.getString("message", "") ?: ""
    // getBool yields null for a path with no entry; the top bar shows the button only for true, so
    // a missing entry hides it.
    val primaryPathReload = primaryPathReloadMap.getBool(primaryPath)
    val primaryPathShare = primaryPathShareMap.getBool(primaryPath)
    // A missing share path becomes an empty string, which skips the share-path rewrite further
    // down.
    val primaryPathSharePath = primaryPathSharePathMap.getString(primaryPath, "") ?: ""
    // This is recomputed from primaryUrl on every recomposition, with every match of the strip
    // pattern removed.
    var shareableUrl = Regex(primaryShareableUrlStripRegex).replace(primaryUrl, "")
    // A missing title gives the empty default, which makes the top bar use the left-aligned layout
    // with the dismiss text.
    val primaryPathTitleText = primaryPathTitleTextMap.getString(primaryPath, "")

    // URL of the page in the tab dialog. It is written by the tab WebView client, the Gecko
    // navigation delegate and the primary client when it hands a URL to the tab, and cleared by
    // onCloseTab.
    var tabUrl by remember { mutableStateOf("") }
    // The tab URL with the shareable strip pattern applied; it feeds both the open-in-browser and
    // share intents built below.
    val strippedTabUrl = Regex(primaryShareableUrlStripRegex).replace(tabUrl, "")
    var showTabDialog by remember { mutableStateOf(false) }
    // Whether the current tab renders in GeckoView; TabWebView sets it during composition and
    // onCloseTab clears it.
    var tabUsesGeckoView by remember { mutableStateOf(false) }
    // One progress counter per engine; the dialog shows whichever matches tabUsesGeckoView.
    var webViewLoadingProgress by remember { mutableIntStateOf(0) }
    var geckoLoadingProgress by remember { mutableIntStateOf(0) }
    // Built fresh on every recomposition from strippedTabUrl, so it targets the tab URL current at
    // that time; an empty tab URL gives an empty data URI.
    val openInBrowserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(strippedTabUrl))
    var shareText = Intent()
    shareText.setAction(Intent.ACTION_SEND)
    shareText.putExtra(Intent.EXTRA_TEXT, strippedTabUrl)
    shareText.setType("text/plain")
    // The variable is reassigned to the chooser wrapping the plain-text send intent, so a share
    // opens the system app picker.
    shareText = Intent.createChooser(shareText, null)
    // Separate navigators keep the primary and tab WebViews' back, forward and reload commands
    // apart; the top bar's refresh uses the primary one.
    val primaryNavigator = rememberWebViewNavigator()
    val tabNavigator = rememberWebViewNavigator()
    // get Context
    val context = LocalContext.current

    val assetManager = context.assets

    // tabCanGoBack and tabCanGoForward are written only by the Gecko navigation delegate through
    // their setters.
    var tabCanGoBack by remember { mutableStateOf(false) }
    var tabCanGoForward by remember { mutableStateOf(false) }
    // Starts true, is set true again by onCloseTab and when a link opens in the tab, and can be
    // cleared by the tab WebView once a page is visible, unless the notice must be shown, or by
    // the Gecko delegates that receive its setter.
    var showProgressDialog by remember { mutableStateOf(true) }

    // Floating bottom control state
    var jumpText by remember { mutableStateOf("Jump") }
    // True while the page shows its save button; it picks both the outlined star icon and which
    // page function the toolbar calls.
    var showSaveButton by remember { mutableStateOf(true) }
    // Set by onPrimaryPageChanged when the path contains appresults or apptrends; the bottom bar
    // is drawn only while it is true.
    var showJumpTo by remember { mutableStateOf(false) }
    // Lower-cased path of the last primary page, which bottomBar uses to choose between the
    // results and trends layouts.
    var currentPath by remember { mutableStateOf("") }

    // Listing statistics read from the page by updateAppTrendsData; an empty string hides that
    // statistic's column.
    var totalListings by remember { mutableStateOf("") }
    var averagePrice by remember { mutableStateOf("") }
    var lowestPrice by remember { mutableStateOf("") }
    var highestPrice by remember { mutableStateOf("") }

    // Floating control visibility flags
    var hideFloatingTopControls by remember { mutableStateOf(false) }
    // Set from page JavaScript through updateModalState; while a flag is true its bar is not
    // composed.
    var hideFloatingBottomControls by remember { mutableStateOf(false) }

    // JavaScript interface for bottom toolbar updates
    class BottomToolbarInterface : com.norretia.plugins.browser.BottomToolbarInterface {
        /**
         * Page JavaScript calls this on a WebView background thread, so it hops to the UI thread
         * before using primaryWebView. evaluateJavascript returns the value JSON-encoded, so
         * quotes are stripped: a quoted 3 of 40 becomes 3 of 40.
         */
        @JavascriptInterface
        override fun updateJumpText() {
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
                    // A missing element returns Jump from the script itself; an empty string or
                    // the text null, which an undefined result comes back as, also falls back to
                    // Jump.
                    jumpText = if (cleanedResult.isNotEmpty() && cleanedResult != "null") cleanedResult else "Jump"
                }
            }
        }

        /**
         * Reads which of the page's two fixed buttons is visible: save when the save button lacks
         * the hide class, else unsave when the unsave button lacks it, else save. For example,
         * save hidden and unsave visible gives unsave, so showSaveButton becomes false and the
         * filled star shows.
         */
        @JavascriptInterface
        override fun updateSaveButton() {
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

                        // A null, empty or null-text result is skipped, leaving the previous
                        // statistics unchanged.
                        if (result != null && result.isNotEmpty() && result != "null") {
                            // Use Gson to parse the JSON
                            val gson = Gson()
                            // The first decode unwraps the JSON string literal into the object
                            // text the script built, such as {"total":"120"}; the second decode
                            // turns that text into a map.
                            val jsonString = gson.fromJson(result, String::class.java)
                            Log.d("AppTrends", "Parsed JSON string: $jsonString")

                            // Parse the JSON string into a Map
                            @Suppress("UNCHECKED_CAST")
                            val data = gson.fromJson(jsonString, Map::class.java) as Map<String, String>

                            // A key missing from the map sets its statistic to empty, hiding that
                            // column; for {"total":"120"} only Total Listings shows.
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

        /**
         * Both flags are copied straight into state on the UI thread; the injected page script
         * calls this only when either flag changes.
         */
        @JavascriptInterface
        fun updateModalState(hasTopModal: Boolean, hasBottomModal: Boolean) {
            activity.runOnUiThread {
                Log.d("ModalDetection", "Modal state updated: top=$hasTopModal, bottom=$hasBottomModal")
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
            // Lower-casing with Locale.ROOT makes the checks case-insensitive whatever the device
            // locale, so /AppResults/ also shows the bottom bar. A URL without a path gives an
            // empty string and hides it.
            showJumpTo = path.contains("appresults") || path.contains("apptrends")
            currentPath = path
            // On trends pages the statistics are read once 2000 ms after the page change, in
            // addition to the reads the mutation observer triggers.
            if (path.contains("apptrends")) {
                Handler(Looper.getMainLooper()).postDelayed({ bottomToolbarInterface.updateAppTrendsData() }, 2000L)
            }
        }
    }
    // Used by the primary WebView client: it stores the new URL and then updates the bottom bar
    // state for it.
    val onPrimaryUrlChanged = remember(onPrimaryPageChanged) {
        { url: String ->
            primaryUrl = url
            // Updating primaryUrl recomposes this function, which recomputes primaryPath and every
            // per-path lookup from the new URL.
            onPrimaryPageChanged(url)
        }
    }
    // These setters are remembered without keys, so the Gecko delegates and WebView clients that
    // capture them keep writing into the same state across recompositions.
    val setTabUrl = remember { { url: String -> tabUrl = url } }
    val setTabCanGoBack = remember { { value: Boolean -> tabCanGoBack = value } }
    val setTabCanGoForward = remember { { value: Boolean -> tabCanGoForward = value } }
    val setShowTabDialog = remember { { value: Boolean -> showTabDialog = value } }
    val setTabUsesGeckoView = remember { { value: Boolean -> tabUsesGeckoView = value } }
    val setWebViewLoadingProgress = remember { { value: Int -> webViewLoadingProgress = value } }
    val setGeckoLoadingProgress = remember { { value: Int -> geckoLoadingProgress = value } }
    val setShowProgressDialog = remember { { value: Boolean -> showProgressDialog = value } }

    // Installs a MutationObserver that calls back into the bottom toolbar interface
    val setupBottomToolbarObserver = remember<() -> Unit> {
        {
            // Disconnects any observer stored on window.atBottomToolbarObserver before creating a
            // new one, so repeated calls leave a single observer. Per batch of DOM changes it
            // calls each native updater at most once: the jump text when a child-list change
            // touches the jump element, the statistics when it touches any of the four trend
            // elements, and the save state when a class attribute changes on a save or unsave
            // button.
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

    // Stops loading in the shared Gecko session when a runtime exists, without closing it, then
    // resets the tab to the WebView engine with the progress dialog armed for the next tab.
    // Because the session stays open, the delegates attached earlier stay in place.
    val onCloseTab = remember(runtime) {
        {
            if (runtime != null) {
                tabSession.stop()
            }
            setTabUsesGeckoView(false)
            setShowProgressDialog(true)
            // Clearing tabUrl empties the URL used by the tab share intents.
            tabUrl = ""
        }
    }

    // Jump To onClick lambda
    val onJumpToClick = remember<() -> Unit> {
        {
            // Clicks the page's jump element if it exists; the resulting DOM change reaches
            // updateJumpText through the mutation observer.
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
    val onToggleSaveSearch = remember<() -> Unit>(bottomToolbarInterface) {
        {
            // The label state decides the page call: save while the save button shows, unsave
            // otherwise. The completion callback re-reads the page's buttons, so the star follows
            // what the page shows after the call.
            val script = if (showSaveButton) "window.AT.saveCurrentSearch();" else "window.AT.unsaveCurrentSearch();"
            primaryWebView?.evaluateJavascript(script) { bottomToolbarInterface.updateSaveButton() }
        }
    }

    val onShowFeedback = remember<() -> Unit> {
        {
            // Pushes a show command onto a page-defined window object; the optional chaining makes
            // it do nothing when the page has not defined that object.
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

    val onScrollToTop = remember<() -> Unit> {
        {
            // Smoothly scrolls the primary page to its top; the trends layout uses this as the
            // statistics button's click.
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

    // The activity theme is reapplied on every recomposition to match darkTheme.
    if (darkTheme) {
        activity.setTheme(R.style.Theme_TempestBrowser)
    } else {
        activity.setTheme(R.style.Theme_TempestBrowser_Light)
    }

    // For example, with path key search and share path s, a shareable URL ending in /search/?q=car
    // becomes /s/?q=car. Characters in the key are read as regex syntax.
    if (primaryPathSharePath != "") {
        // primaryPath is used as a regular expression here. Every match in shareableUrl is
        // replaced with the configured share path. This runs only when a share path is set for the
        // current path.
        shareableUrl = Regex(primaryPath).replace(shareableUrl, primaryPathSharePath)
    }

    // Same text chooser as the tab share, but carrying the primary page's shareable URL for the
    // top bar's share button.
    var primaryShareText = Intent()
    primaryShareText.setAction(Intent.ACTION_SEND)
    primaryShareText.putExtra(Intent.EXTRA_TEXT, shareableUrl)
    primaryShareText.setType("text/plain")
    primaryShareText = Intent.createChooser(primaryShareText, null)

    // Initialize the tab session only once
    if (!tabSession.isOpen && runtime != null) {
        // Open the session with the runtime
        tabSession.open(runtime)

        // Delegates are attached only when this composition opens the session, so they hold the
        // setter lambdas from that moment; because the setters are remembered, their writes still
        // reach the current state.
        tabSession.contentDelegate = GeckoContentDelegate(setShowProgressDialog)
        tabSession.promptDelegate = GeckoPromptDelegate(activity)
        tabSession.navigationDelegate = GeckoTabSessionNavigationDelegate(
            context,
            tabUrlRewriteMap,
            setTabUrl,
            setTabCanGoBack,
            setTabCanGoForward
        )
        tabSession.progressDelegate = GeckoProgressDelegate(setGeckoLoadingProgress, setShowProgressDialog)
    }

    // Scaffold supplies the padding that keeps the primary WebView clear of both bars.
    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        SingleTabBrowserTopBar(
            primaryPathTitleText,
            darkTheme,
            hideFloatingTopControls,
            primaryPathDismissText,
            activity,
            primaryPathShare,
            context,
            primaryShareText,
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
            setTabUrl,
            setShowProgressDialog,
            darkTheme,
            setupBottomToolbarObserver,
            onPrimaryPageChanged,
            bottomToolbarInterface,
            activity,
            primaryUrl
        )
    }

    // The tab dialog is composed only while showTabDialog is true; the primary client sets it true
    // when a link matches the tab whitelist.
    if (showTabDialog) {
        // GeckoView tabs report progress through the session delegate, WebView tabs through the WebView
        val tabLoadingProgress = if (tabUsesGeckoView) geckoLoadingProgress else webViewLoadingProgress
        // Back press dismisses the dialog, and usePlatformDefaultWidth false lets it span the
        // screen width rather than the platform dialog width.
        val dialogProperties = DialogProperties(
            dismissOnBackPress = true, usePlatformDefaultWidth = false
        )
        Dialog(
            onDismissRequest = remember(onCloseTab) {
                {
                    // Dismissing first stops and resets the tab, then hides the dialog.
                    onCloseTab()
                    showTabDialog = false
                }
            }, properties = dialogProperties
        ) {
            // The dialog gets both the state and its setters, since the tab content reports URL,
            // engine and progress back through them.
            SingleTabBrowserTabDialog(
                assetManager,
                darkTheme,
                onCloseTab,
                setShowTabDialog,
                context,
                openInBrowserIntent,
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
                setTabUrl,
                setTabUsesGeckoView,
                setWebViewLoadingProgress,
                setShowProgressDialog,
                showProgressDialog,
                primaryUrl,
                tabUrl,
                extLinkNoticeText,
                activity
            )
        }
    }
}

// State readers and writers used by the single-tab browser screen.
private fun readCurrentUrl(state: MutableState<String>): String = state.value

private fun writeCurrentUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPageTitle(state: MutableState<String>): String = state.value

private fun writePageTitle(state: MutableState<String>, value: String) {
    state.value = value
}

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
    writePageTitle(state, "")
    onFirstFlag(true)
    onSecondFlag(false)
    // The session is reset only if it is open. When runtime is null it is left closed, and
    // SingleTabBrowser will not reopen it either, since it also requires a runtime. Title and
    // flags change before the session restarts.
    if (tabSession.isOpen) {
        tabSession.close()
        if (runtime != null) {
            tabSession.open(runtime)
        }
    }
}

/**
 * Draws nothing while hidden. Otherwise a non-empty title gives a centered bar with the title and
 * a missing one gives a left-aligned bar with the dismiss text; both close the activity from the
 * back arrow and show the same actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SingleTabBrowserTopBar(
    titleText: String?,
    darkTheme: Boolean,
    hidden: Boolean,
    dismissText: String?,
    activity: Activity,
    showShare: Boolean?,
    context: Context,
    shareIntent: Intent,
    showRefresh: Boolean?,
    navigator: WebViewNavigator
) {
    // While the page reports a top modal, no top bar is drawn; neither branch below runs.
    if (!hidden) {
        // A null or empty title falls back to the left-aligned bar, which shows the dismiss text
        // instead.
        if (!titleText.isNullOrEmpty()) {
            // The back arrow finishes the activity rather than navigating the WebView back.
            CenterAlignedTopAppBar(
                title = { BrowserTitle(titleText, darkTheme) },
                navigationIcon = {
                    IconButton(onClick = { activity.finish() }) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = "Close",
                            tint = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current
                        )
                    }
                },
                actions = { BrowserActions(showShare, context, shareIntent, showRefresh, navigator, darkTheme) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (darkTheme) ionic_theme_dark_surfaceVariant else md_theme_light_surfaceVariant
                )
            )
        } else {
            TopAppBar(
                title = {
                    Text(
                        text = dismissText ?: "",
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
                actions = { BrowserActions(showShare, context, shareIntent, showRefresh, navigator, darkTheme) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (darkTheme) ionic_theme_dark_surfaceVariant else md_theme_light_surfaceVariant
                )
            )
        }
    }
}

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
    // Share and refresh appear only for an explicit true; a null from a missing per-path entry
    // hides them.
    if (showShare == true) {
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

    // Reaches the page through the global primaryWebView and does nothing while that is null.
    val scrollToTop = remember<() -> Unit> {
        {
            primaryWebView?.evaluateJavascript(
                "window.scrollTo({\n" + "    top: 0,\n" + "    left: 0,\n" + "    behavior: 'smooth'\n" + "});",
                null
            )
        }
    }

    // The scroll button is composed unconditionally, unlike share and refresh.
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

// Action icons of the top app bar: share, refresh and scroll to top.
@Composable
private fun topBarActions(
    showShare: Boolean?,
    context: Context,
    intent: Intent,
    showRefresh: Boolean?,
    navigator: WebViewNavigator,
    useThemeColor: Boolean,
    centerAlignedTopAppBar: RowScope
) {
    // Same three buttons as BrowserActions, taking the row scope as a parameter instead of a
    // receiver; share and refresh show only for an explicit true.
    if (showShare == true) {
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
    val onScrollTop = remember<() -> Unit> {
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
    IconButton(onClick = onScrollTop) {
        Icon(
            imageVector = Icons.Filled.ArrowUpward,
            contentDescription = "Scroll to top",
            tint = if (useThemeColor) md_theme_light_onPrimary else LocalContentColor.current
        )
    }
}

/**
 * Composes a 90 dp bottom app bar only on results or trends paths without a bottom modal. Plain
 * values are wrapped with rememberUpdatedState so bottomBar reads them as State objects holding
 * the latest value.
 */
@Composable
internal fun SingleTabBrowserBottomBar(
    useDarkColors: Boolean,
    showJumpTo: Boolean,
    hideFloatingBottomControls: Boolean,
    onJumpToClick: () -> Unit,
    onToggleSaveSearch: () -> Unit,
    onShowFeedback: () -> Unit,
    onScrollToTop: () -> Unit,
    currentPath: String,
    jumpText: String,
    showSaveButton: Boolean,
    totalListings: String,
    averagePrice: String,
    lowestPrice: String,
    highestPrice: String
) {
    // The bar is composed only on jump-to paths while no bottom modal is reported; otherwise
    // nothing is drawn.
    if (showJumpTo && hideFloatingBottomControls == false) {
        BottomAppBar(
            modifier = Modifier.height(90.dp),
            containerColor = if (useDarkColors) ionic_theme_dark_surfaceVariant else md_theme_light_surfaceVariant
        ) {
            bottomBar(
                onJumpToClick = onJumpToClick,
                onToggleSaveSearch = onToggleSaveSearch,
                onShowFeedback = onShowFeedback,
                onScrollToTop = onScrollToTop,
                routeState = rememberUpdatedState(currentPath),
                darkTheme = useDarkColors,
                jumpTextState = rememberUpdatedState(jumpText),
                showSaveButtonState = rememberUpdatedState(showSaveButton),
                totalListingsState = rememberUpdatedState(totalListings),
                averageState = rememberUpdatedState(averagePrice),
                lowState = rememberUpdatedState(lowestPrice),
                highState = rememberUpdatedState(highestPrice)
            )
        }
    }
}

// Content of the bottom app bar: result actions on the "appresults" route,
// listing statistics on the "apptrends" route.
@Composable
private fun RowScope.bottomBar(
    onJumpToClick: () -> Unit,
    onToggleSaveSearch: () -> Unit,
    onShowFeedback: () -> Unit,
    onScrollToTop: () -> Unit,
    routeState: State<String>,
    darkTheme: Boolean,
    jumpTextState: State<String>,
    showSaveButtonState: State<Boolean>,
    totalListingsState: State<String>,
    averageState: State<String>,
    lowState: State<String>,
    highState: State<String>
) {
                        // The layout depends on the route, and appresults is tested first, so a
                        // path containing both words gets the results layout.
                        Spacer(Modifier.size(14.dp))
                        if(routeState.value.contains("appresults")) {
                            Button(
                                onClick = onJumpToClick,
                                colors = ButtonDefaults.elevatedButtonColors()
                            ) {
                                MenuDropdownContent(darkTheme, jumpTextState)
                            }
                            // The weighted spacer takes the free width, pushing the save and
                            // support buttons to the right edge.
                            Spacer(Modifier.weight(1f))
                            IconButton(
                                onClick = onToggleSaveSearch
                            ) {
                                saveIconContent(darkTheme, showSaveButtonState)
                            }
                            IconButton(
                                onClick = onShowFeedback
                            ) {
                                Icon(imageVector = Icons.Filled.HelpOutline, contentDescription = "Support", tint = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current)
                            }
                            Spacer(Modifier.size(10.dp))
                        } else if (routeState.value.contains("apptrends")) {
                            Spacer(Modifier.size(6.dp))

                            Button(
                                onClick = onScrollToTop,
                                colors = ButtonDefaults.elevatedButtonColors()
                            ) {
                                // Each statistic gets a label-over-value column only when its
                                // value is non-empty; for total 120 with the others empty, the
                                // button holds one column.
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    if (totalListingsState.value.isNotEmpty()) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                                            // Labels are 10sp light text above 12sp values. In the
                                            // dark theme, text and icon tints switch to the
                                            // light-theme onPrimary color; otherwise they follow
                                            // the surrounding content color.
                                            Text("Total Listings", color = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 10.sp, fontWeight = FontWeight.Light)
                                            Text(totalListingsState.value, color = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 12.sp)
                                        }
                                    }
                                    if (averageState.value.isNotEmpty()) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                                            Text("Avg", color = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 10.sp, fontWeight = FontWeight.Light)
                                            Text(averageState.value, color = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 12.sp)
                                        }
                                    }
                                    if (lowState.value.isNotEmpty()) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                                            Text("Low", color = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 10.sp, fontWeight = FontWeight.Light)
                                            Text(lowState.value, color = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 12.sp)
                                        }
                                    }
                                    if (highState.value.isNotEmpty()) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                                            Text("High", color = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 10.sp, fontWeight = FontWeight.Light)
                                            Text(highState.value, color = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 12.sp)
                                        }
                                    }
                                }
                            }

                            Spacer(Modifier.weight(1f))

                            IconButton(
                                onClick = onShowFeedback
                            ) {
                                Icon(imageVector = Icons.Filled.HelpOutline, contentDescription = "Support", tint = if (darkTheme) md_theme_light_onPrimary else LocalContentColor.current)
                            }
                            Spacer(Modifier.size(6.dp))

                        }
}//bottombar

// Button content: the current label followed by a drop-down arrow.
@Composable
private fun RowScope.MenuDropdownContent(
    darkTheme: Boolean,
    label: State<String>
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text and arrow share one colour rule so they always match: onPrimary in the dark theme,
        // otherwise the surrounding content colour.
        Text(
            text = label.value,
            color =
                if (darkTheme) md_theme_light_onPrimary
                else LocalContentColor.current,
            fontSize = 16.sp
        )
        Spacer(Modifier.size(4.dp))
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint =
                if (darkTheme) md_theme_light_onPrimary
                else LocalContentColor.current
        )
    }
}

@Composable
private fun saveIconContent(
    darkTheme: Boolean,
    showSave: State<Boolean>
) {
    // Icon and description both follow showSave: true gives the outlined star with "Save", false
    // the filled star with "Unsave".
    Icon(
        imageVector = if (showSave.value) Icons.Default.StarBorder else Icons.Default.Star,
        contentDescription =
            if (showSave.value) "Save"
            else "Unsave",
        tint = if (darkTheme) md_theme_light_onPrimary
        else LocalContentColor.current
    )
}

/**
 * Fills the Scaffold padding with the primary WebView and adapts bottomToolbarInterface into the
 * two no-argument callbacks PrimaryWebView expects.
 */
@Composable
fun SingleTabBrowserContent(
    padding: PaddingValues,
    navigator: WebViewNavigator,
    primaryUrlRegexpWhitelist: String,
    tabUrlRegexpWhitelist: String,
    onPrimaryUrlChange: (String) -> Unit,
    onIsTabDialogShown: (Boolean) -> Unit,
    onSecondaryUrlChange: (String) -> Unit,
    onShowProgressDialogChange: (Boolean) -> Unit,
    darkTheme: Boolean,
    setupMutationObserver: () -> Unit,
    updateBottomToolbarVisibility: (String) -> Unit,
    bottomToolbarInterface: BottomToolbarInterface,
    activity: Activity,
    primaryUrl: String
) {
    // The jump-text and save-button references are remembered per bottomToolbarInterface, so
    // recompositions reuse the same function objects until bottomToolbarInterface changes instead
    // of passing PrimaryWebView a new bound reference each time.
    PrimaryWebView(
        primaryUrl = primaryUrl,
        primaryNavigator = navigator,
        primaryUrlRegexpWhitelist = primaryUrlRegexpWhitelist,
        tabUrlRegexpWhitelist = tabUrlRegexpWhitelist,
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
        onPrimaryUrlChange = onPrimaryUrlChange,
        onIsTabDialogShown = onIsTabDialogShown,
        onSecondaryUrlChange = onSecondaryUrlChange,
        onShowProgressDialogChange = onShowProgressDialogChange,
        darkTheme = darkTheme,
        setupMutationObserver = setupMutationObserver,
        updateBottomToolbarVisibility = updateBottomToolbarVisibility,
        updateJumpText = remember(bottomToolbarInterface) { UpdateJumpTextReference(bottomToolbarInterface)::callUpdateJumpText },
        updateSaveButton = remember(bottomToolbarInterface) { UpdateSaveButtonReference(bottomToolbarInterface)::callUpdateSaveButton },
        bottomToolbarInterfaceInstance = bottomToolbarInterface,
        activity = activity
    )
}

// Closes the menu, then runs the chosen action.
private fun dismissAndInvoke(menuOpen: MutableState<Boolean>, action: () -> Unit) {
    // The menu state is closed before the action runs, so an action that reopens the menu leaves
    // it open.
    menuOpen.value = false
    action()
}

/**
 * Hosts the primary page. Its client keeps whitelisted URLs in place, sends tab-whitelisted URLs
 * to the dialog and hands the rest to other apps; after each page load it injects a modal watcher
 * that reports back through atBottomToolbar.
 */
@Composable
fun PrimaryWebView(
    primaryUrl: String,
    primaryNavigator: WebViewNavigator,
    primaryUrlRegexpWhitelist: String,
    tabUrlRegexpWhitelist: String,
    modifier: Modifier = Modifier,
    onPrimaryUrlChange: (url: String) -> Unit,
    onIsTabDialogShown: (show: Boolean) -> Unit,
    onSecondaryUrlChange: (url: String) -> Unit,
    onShowProgressDialogChange: (show: Boolean) -> Unit,
    darkTheme: Boolean,
    setupMutationObserver: () -> Unit,
    updateBottomToolbarVisibility: (url: String) -> Unit,updateJumpText: () -> Unit, updateSaveButton: () -> Unit,
    bottomToolbarInterfaceInstance: Any,
    activity: Activity
) {
    val state = rememberWebViewState(primaryUrl)
    val context = LocalContext.current

    // remember without keys keeps the client built in the first composition, so its patterns,
    // callbacks and activity are those passed then.
    val webClient = remember {
        object : AccompanistWebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                // A null request yields the text null here, since toString is called on the
                // nullable Uri; it is then matched like any other URL.
                val url = request?.url.toString()

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                // Match primary domain.
                val pattern = Regex(primaryUrlRegexpWhitelist)
                val tabUrlRegexp = Regex(tabUrlRegexpWhitelist)
                // Checks run in order: primary whitelist, then tab whitelist, then other apps.
                // Returning false lets this WebView load the URL; true cancels it.
                if (url.isNotEmpty() && pattern.containsMatchIn(url)) {
                    val returnIntent = Intent()
                    returnIntent.putExtra("url", url)
                    // The result intent carries the latest primary URL, so the activity's caller
                    // receives it when the activity finishes.
                    activity.setResult(Activity.RESULT_OK, returnIntent)
                    onPrimaryUrlChange(url)
                    return false
                }
                // Offer a dialog to let the user confirm navigation away.
                else if (url.isNotEmpty() && tabUrlRegexp.containsMatchIn(url)) {
                    // URL and progress dialog are set before the dialog flag, so the tab dialog
                    // opens with both ready; returning true keeps the primary page where it is.
                    onSecondaryUrlChange(request?.url.toString())
                    onShowProgressDialogChange(true)
                    onIsTabDialogShown(true)
                    return true
                }
                // Launch a new activity for other URLs (such as SMS or email), don't navigate away in the WebView.
                else {
                    try {
                        // An intent no app handles throws; the exception is ignored and the URL is
                        // still not loaded.
                        context.startActivity(intent)
                    } catch (ex:Exception){
                    }
                    return true
                }
            }
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // The bottom bar state follows the finished URL; a null URL becomes an empty
                // string, which hides the bar.
                updateBottomToolbarVisibility(url ?: "")

                // Inject script to monitor modal states
                val jsCode = """
                    (function() {
                        var lastTopModalState = false;
                        var lastBottomModalState = false;

                        function checkModalState() {
                            // Check for common modal indicators
                            var hasTopModal = document.querySelector('.modal, .overlay:not(.hide), [role="dialog"][data-modal]') !== null;
                            var hasBottomModal = document.querySelector('.modal, .overlay:not(.hide), [role="dialog"][data-modal], [role="dialog"][data-vaul-drawer]') !== null;

                            if (hasTopModal !== lastTopModalState || hasBottomModal !== lastBottomModalState) {
                                lastTopModalState = hasTopModal;
                                lastBottomModalState = hasBottomModal;
                                window.atBottomToolbar.updateModalState(hasTopModal, hasBottomModal);
                            }
                        }

                        // Check immediately
                        checkModalState();

                        // Monitor for changes
                        var observer = new MutationObserver(checkModalState);
                        observer.observe(document.body, {
                            childList: true,
                            subtree: true,
                            attributes: true,
                            attributeFilter: ['class', 'style']
                        });

                        // Also check on style changes
                        window.addEventListener('resize', checkModalState);
                    })();
                """.trimIndent()
                // The script reports the initial modal state and afterwards only changes. The
                // bottom check also counts drawer dialogs, so a drawer alone hides only the bottom
                // bar. It is injected again on every finished page.
                view.evaluateJavascript(jsCode, null)
            }
        }
    }
    // onCreated stores the view globally, applies the default settings and registers the interface
    // as atBottomToolbar so both injected scripts can call it. The remember keys include
    // primaryUrl, so a new URL produces a new callback object.
    com.norretia.plugins.browser.WebView(
        state = state,
        modifier = modifier,
        navigator = primaryNavigator,
        onCreated = remember(updateBottomToolbarVisibility, bottomToolbarInterfaceInstance, setupMutationObserver, updateJumpText, updateSaveButton, primaryUrl) {
            { webView ->
                primaryWebView = webView
                configureWebView(webView, null)
                webView.addJavascriptInterface(bottomToolbarInterfaceInstance, "atBottomToolbar")
                // post waits for the view's message queue, then a further 1000 ms delay runs the
                // observer setup, the two initial reads and the bottom bar update for primaryUrl.
                webView.post {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setupMutationObserver()
                        updateJumpText()
                        updateSaveButton()
                        updateBottomToolbarVisibility(primaryUrl)
                    }, 1000)
                }

            }
                                   },
        client = webClient,
        context = context,
        darkTheme = darkTheme
    )
}

/**
 * Renders the tab in GeckoView when the URL matches the Gecko whitelist or the tab already uses
 * Gecko, otherwise in a WebView with rewrite rules and an optional user agent. Nothing renders for
 * an empty URL.
 */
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
    darkTheme: Boolean
) {
    // Always check the referrer value to ensure it's current
    val referrerToUse = getReferrer(tabUrlReferrerRegexpBlacklist, primaryUrl, secondaryUrl)
    // The last user agent whose regexp key matches the secondary URL wins
    var userAgentString: String? = null
    // No matching key leaves null, which gives the Gecko session no override and the WebView the
    // fixed default user agent from configureWebView.
    val mapUrlKeys = tabUrlUserAgentMap.keys()
    while (mapUrlKeys.hasNext()) {
        val key = mapUrlKeys.next()
        val regexp = key.toRegex()
        val ua = tabUrlUserAgentMap.getString(key)
        if (regexp.containsMatchIn(secondaryUrl)) {
            userAgentString = ua
        }
    }
    if (secondaryUrl != "") {
        val regexWhitelist = tabUrlGeckoViewRegexpWhitelist.toRegex()
        val matchWhitelist = regexWhitelist.containsMatchIn(secondaryUrl)
        // isGecko keeps a tab in Gecko once chosen, even when a later URL no longer matches the
        // whitelist. onTabIsGecko is called during composition so the dialog picks the matching
        // progress counter.
        if (matchWhitelist || isGecko) {
            onTabIsGecko(true)
            // The factory runs once when the view is created, so the session is bound and the URL
            // loaded only there; later changes to secondaryUrl do not reload through it.
            AndroidView(
                factory = { context ->
                    // Gecko - Secondary GeckoView
                    val geckoView = GeckoView(context)
                    val urlLoader = GeckoSession.Loader().uri(secondaryUrl).referrer(referrerToUse)
                    geckoView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    geckoView.setSession(secondarySession)
                    if (!userAgentString.isNullOrEmpty()) {
                        // Without a matching user agent the session's setting is left as it is.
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
                    // Remembered without keys, so the rewrite map, referrer and callbacks are
                    // those of this branch's first composition.
                    object : AccompanistWebViewClient() {
                        /**
                         * Counts rewrites for the life of this client and is not reset when new
                         * pages load.
                         */
                        var rewriteGuard = 0
                        private val maxRewrites = 50

                        override fun onPageCommitVisible(
                            view: WebView?, url: String?
                        ) {
                            super.onPageCommitVisible(view, url)
                            // Reports each visible page's URL as the tab URL, so the share and
                            // open-in-browser intents follow navigation.
                            onSecondaryUrlChange(url.toString())
                            // Only hide progress if we don't need to show external link notice
                            if (!shouldDisplayExtLinkNotice) {
                                onShowProgressDialogChange(false)
                            }
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView?, request: WebResourceRequest?
                        ): Boolean {
                            val reqUrl = request?.url.toString()
                            val uri = reqUrl.toUri()
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            // The browsable category plus cleared component and selector limit the
                            // intent to apps that accept browser links when a non-network URL
                            // reaches startActivity.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            request?.requestHeaders?.put("Referer", referrerToUse)
                            // Only http and https URLs go through the rewrite rules; other schemes
                            // such as mailto go to another app.
                            if (URLUtil.isNetworkUrl(reqUrl)) {
                                val rewriteUrlKeys = tabUrlRewriteMap.keys()
                                while (rewriteUrlKeys.hasNext()) {
                                    val key = rewriteUrlKeys.next()
                                    val regexp = key.toRegex()
                                    val url = tabUrlRewriteMap.getString(key)
                                    // Every match is replaced with the mapped text, or kept when
                                    // the value is null. For example, key /amp/ with value / turns
                                    // a path /amp/story into /story. The first matching key in
                                    // iteration order decides.
                                    if (regexp.containsMatchIn(reqUrl)) {
                                        val replaced = regexp.replace(
                                            reqUrl
                                        ) { url ?: it.value }
                                        // Safety limit to prevent infinite rewrite loops
                                        if (rewriteGuard < maxRewrites) {
                                            onSecondaryUrlChange(replaced)
                                            rewriteGuard++
                                            // true stops reqUrl; the new tab URL loads the rewrite.
                                            return true
                                        }
                                        // Once the cap is reached, matching URLs load without a
                                        // rewrite.
                                        return false
                                    }
                                }
                                // No rule matched: record the URL as the tab URL and let the
                                // WebView load it.
                                onSecondaryUrlChange(reqUrl)
                                // Let the WebView load the URL itself
                                return false
                            }
                            // Catch errors when it's a non-http url like intent
                            try {
                                context.startActivity(intent)
                            } catch (e: Exception) {
                            }
                            return true
                        }
                    }
                }
            val secondaryWvChromeClient = remember {
                object : AccompanistWebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                        // Progress runs from 0 to 100 and goes straight into the WebView counter.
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
                darkTheme = darkTheme
            )
        }
    }
}

/**
 * Applies the settings both WebViews share: the given user agent or a fixed mobile Chrome one,
 * JavaScript with DOM storage and databases, zoom without on-screen controls, content and file
 * access, and third-party cookies. It ends by registering the view with the Mobile Ads SDK.
 */
fun configureWebView(
    webView: WebView,
    userAgentOverride: String?
) {
    // A null override selects the fixed default; an empty string is applied as given.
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
    // Third-party cookie acceptance is set per WebView, so it is applied to each view configured
    // here.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    MobileAds.registerWebView(webView)
}
