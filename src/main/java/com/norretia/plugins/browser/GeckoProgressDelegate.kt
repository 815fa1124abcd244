/*
 * Relays a GeckoView session's load progress to one callback and hides the progress dialog through
 * another when a page stops loading.
 */
package com.norretia.plugins.browser

import org.mozilla.geckoview.GeckoSession

class GeckoProgressDelegate(
    var onProgressChange: (progress: Int) -> Unit,
    var onShowProgressDialogChange: (isVisible: Boolean) -> Unit,
) : GeckoSession.ProgressDelegate {

    override fun onProgressChange(session: GeckoSession, progress: Int) {
        super.onProgressChange(session, progress)
        onProgressChange.invoke(progress)
    }

    override fun onPageStop(session: GeckoSession, success: Boolean) {
        super.onPageStop(session, success)
        // Runs on success and failure alike, so the dialog hides either way.
        this.onShowProgressDialogChange.invoke(false)
    }
}
