package com.norretia.plugins.browser

import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.getcapacitor.JSObject
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.norretia.plugins.browser.ui.theme.TempestBrowserTheme
import com.norretia.plugins.browser.ui.theme.ThemeState
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings

/**
 * Shows a single browser screen backed by GeckoView. Its options arrive as intent extras, and
 * several of them are JSON strings.
 */
class SingleTabBrowserActivity : ComponentActivity() {

	companion object {
		// safe GeckoRuntime initialization with comprehensive error handling
		private fun initializeGeckoRuntimeSafely(
			context: ComponentActivity,
			isDebug: Boolean
		): GeckoRuntime? {
			val crashlytics = FirebaseCrashlytics.getInstance()
			// Any exception, including one from the fallback create, yields null instead of
			// propagating. onCreate turns that null into a finished activity.
			return try {
				if (isDebug) {
					// Debuggable builds get remote debugging, console output and about:config.
					// Other builds use the default runtime instead.
					val settings = GeckoRuntimeSettings.Builder()
						.remoteDebuggingEnabled(true)
						.consoleOutput(true)
						.aboutConfigEnabled(true)
						.build()
					
					GeckoRuntime.create(context, settings)
				} else {
					// try getDefault first
					try {
						// Set before the call, so a crash inside getDefault is reported with the
						// path that was running.
						crashlytics.setCustomKey("init_method", "getDefault")
						GeckoRuntime.getDefault(context)
					} catch (e: Exception) {
						// Fallback to create if getDefault fails
						crashlytics.setCustomKey("getDefault_failed", true)
						crashlytics.setCustomKey("init_method", "create_fallback")
						// The getDefault failure is recorded even when the fallback create
						// succeeds.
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
	
	override fun onDestroy() {
		tabSession.close()
		
		primaryWebView?.destroy()
		tabWebView?.destroy()
		
		super.onDestroy()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// the runtime is only initialized once
		if (geckoRuntime === null) {
			try {
				// These keys are set before any Gecko call, so every failure report carries thread
				// and lifecycle state.
				val crashlytics = FirebaseCrashlytics.getInstance()
				
				// enhanced crash context before GeckoView initialization
				crashlytics.setCustomKey("main_looper_thread",
					Looper.getMainLooper().thread.name)
				crashlytics.setCustomKey("current_thread", Thread.currentThread().name)
				crashlytics.setCustomKey("main_looper_alive",
					Looper.getMainLooper().thread.isAlive)
				crashlytics.setCustomKey("activity_finishing", isFinishing)
				crashlytics.setCustomKey("activity_destroyed", isDestroyed)
				crashlytics.setCustomKey("debug_build",
					0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
				)
				
				// thread validation before GeckoRuntime.create()
				val isMainThread = android.os.Looper.myLooper() == android.os.Looper.getMainLooper()
				if (!isMainThread) {
					crashlytics.setCustomKey("not_main_thread", true)
					// Throwing here reaches the outer catch, which records the failure and
					// finishes the activity.
					throw RuntimeException("GeckoRuntime must be initialized on main thread")
				}
				
				val isDebug =
					0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
				
				// safe GeckoRuntime.create() call only with comprehensive error handling
				geckoRuntime = initializeGeckoRuntimeSafely(this, isDebug)
				
				if (geckoRuntime == null) {
					crashlytics.setCustomKey("gecko_init_returned_null", true)
					// Rethrown so a null runtime also ends in finish() rather than rendering a
					// browser without one.
					throw RuntimeException("GeckoRuntime initialization returned null")
				}
				
				geckoRuntime?.apply runtime@{
					// WebExtension installation
					// persistent installation
					try {
						// A failed extension install is only recorded. The runtime stays in use,
						// and the browser opens without that extension.
						this@runtime.webExtensionController
							.ensureBuiltIn(
								"resource://android/assets/web-extensions/" +
									"block-scripts/",
								"block-scripts@autotempest.com"
							)

						// A null result throws here and is recorded like any other install
						// failure.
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
				// These flags are derived from the stack trace text, so handler, looper and
				// runtime failures can be filtered in reports.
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
				
				// Returning skips setContent, so no UI is built after a failed initialization.
				finish()
				return
			}
		}
		
		val gson = Gson()
		
		var currentTheme: String? = null
		// An empty string means no notice. shouldDisplayExtLinkNotice is then left untouched.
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
				// An absent theme or "system" follows the device night mode. "dark" gives dark,
				// and any other value, for example "blue", gives light.
				ThemeState.isDark = theme == "dark"
			else
				ThemeState.isDark =
					(resources.configuration.uiMode and
						Configuration.UI_MODE_NIGHT_MASK) ==
					Configuration.UI_MODE_NIGHT_YES
		}
		
		currentExtLinkNotice.let { properties ->
			if (properties.isNotEmpty()) {
				extLinkNotice = gson.fromJson(
					properties, JSObject::class.java)
				
				// A notice without "show" counts as hidden.
				shouldDisplayExtLinkNotice = extLinkNotice.getBool("show") ?: false
			}
		}

		setContent {
			TempestBrowserTheme {
				// An absent or empty map extra becomes an empty JSObject.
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
				
				if (tabUrlRewriteMap.isNotEmpty())
					tabUrlRewrite = gson.fromJson(
						tabUrlRewriteMap, JSObject::class.java)
				else
					tabUrlRewrite = JSObject()

				if (tabUrlUserAgentMap.isNotEmpty())
					tabUrlUserAgent = gson.fromJson(
						tabUrlUserAgentMap, JSObject::class.java)
				else
					tabUrlUserAgent = JSObject()
				
				// Absent patterns default to ".*", which matches any URL.
				val primaryUrlRegexpWhitelist =
					(extras?.getString("primaryUrlRegexpWhitelist") ?: ".*")
				val primaryShareableUrlStripRegex =
					(extras?.getString("primaryShareableUrlStripRegex") ?: ".*")
				val tabUrlRegexpWhitelist =
					(extras?.getString("tabUrlRegexpWhitelist") ?: ".*")
				val tabUrlGeckoViewRegexpWhitelist =
					(extras?.getString("tabUrlGeckoViewRegexpWhitelist") ?: ".*")
				val tabUrlReferrerRegexpBlacklist =
					(extras?.getString("tabUrlReferrerRegexpBlacklist") ?: ".*")
				
				// An absent initialUrl is passed on as an empty string.
				val initialUrl =
					(extras?.getString("initialUrl") ?: "")
				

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
