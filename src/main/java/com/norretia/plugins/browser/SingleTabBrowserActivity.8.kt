package com.norretia.plugins.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

var primaryWebView: WebView? = null
private var tabWebView: WebView? = null
var shouldDisplayExtLinkNotice = false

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
    onShowProgressDialogChange: (url: Boolean) -> Unit,
    isEnabled: Boolean,
    setupMutationObserver: () -> Unit,
    updateBottomToolbarVisibility: (url: String) -> Unit,updateJumpText: () -> Unit, updateSaveButton: () -> Unit,
    bottomToolbarInterfaceInstance: Any,
    activity: Activity
) {
    val state = rememberWebViewState(primaryUrl)
    val context = LocalContext.current

    val webClient = remember {
        object : AccompanistWebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                val url = request?.url.toString()

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                // Match primary domain.
                val pattern = Regex(primaryUrlRegexpWhitelist)
                val tabUrlRegexp = Regex(tabUrlRegexpWhitelist)
                if (url.isNotEmpty() && pattern.containsMatchIn(url)) {
                    val returnIntent = Intent()
                    returnIntent.putExtra("url", url)
                    activity.setResult(Activity.RESULT_OK, returnIntent)
                    onPrimaryUrlChange(url)
                    return false
                }
                // Offer a dialog to let the user confirm navigation away.
                else if (url.isNotEmpty() && tabUrlRegexp.containsMatchIn(url)) {
                    onSecondaryUrlChange(request?.url.toString())
                    onShowProgressDialogChange(true)
                    onIsTabDialogShown(true)
                    return true
                }
                // Launch a new activity for other URLs (such as SMS or email), don't navigate away in the WebView.
                else {
                    try {
                        context.startActivity(intent)
                    } catch (ex:Exception){
                    }
                    return true
                }
            }
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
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
                view.evaluateJavascript(jsCode, null)
            }
        }
    }
    com.norretia.plugins.browser.WebView(
        state = state,
        modifier = modifier,
        navigator = primaryNavigator,
        onCreated = remember(updateBottomToolbarVisibility, bottomToolbarInterfaceInstance, setupMutationObserver, updateJumpText, updateSaveButton, primaryUrl) {
            { webView ->
                primaryWebView = webView
                configureWebView(webView, null)
                webView.addJavascriptInterface(bottomToolbarInterfaceInstance, "atBottomToolbar")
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
        isEnabled = isEnabled
    )
}
