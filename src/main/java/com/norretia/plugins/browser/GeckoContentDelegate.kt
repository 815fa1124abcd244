/*
 * Hides the page-loading progress indicator by reporting false to the callback once GeckoView
 * paints the first content.
 */
package com.norretia.plugins.browser

import org.mozilla.geckoview.GeckoSession

/**
 * @property[onShowProgressDialogChange] Executed when the value of onShowProgressDialog changes.
 */
class GeckoContentDelegate(var onShowProgressDialogChange: (onShowProgressDialog: Boolean) -> Unit) : GeckoSession.ContentDelegate {
    override fun onFirstContentfulPaint(session: GeckoSession) {
        super.onFirstContentfulPaint(session)
        // Reports false only; nothing here ever reports true.
        onShowProgressDialogChange(false)
    }
}
