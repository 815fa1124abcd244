package com.norretia.plugins.browser

/**
 * The page's bottom toolbar bridge: the two updates that the toolbar can ask of the page.
 */
interface BottomToolbarInterface {
    fun updateJumpText()

    fun updateSaveButton()
}
