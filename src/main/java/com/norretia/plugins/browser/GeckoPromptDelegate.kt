package com.norretia.plugins.browser

import android.app.Activity
import org.mozilla.geckoview.GeckoSession

/**
 * The tab session's prompt delegate, bound to the browser activity that shows the tab.
 */
class GeckoPromptDelegate(var activity: Activity) : GeckoSession.PromptDelegate
