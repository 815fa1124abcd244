/*
 * Wraps a BottomToolbarInterface receiver as a zero-argument function whose invoke and
 * callUpdateSaveButton both call updateSaveButton; SingleTabBrowserContent passes the bound
 * callUpdateSaveButton to PrimaryWebView.
 */
package com.norretia.plugins.browser

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateSaveButtonReference(receiver: Any?) :
	FunctionReferenceImpl(
		0,
		receiver,
		BottomToolbarInterface::class.java,
		"updateSaveButton",
		"updateSaveButton()V",
		0
	), kotlin.jvm.functions.Function0<Any?> {

	override fun invoke() {
		(this.receiver as BottomToolbarInterface).updateSaveButton()
	}

	@Suppress("FunctionName")
	fun callUpdateSaveButton() {
		(this.receiver as BottomToolbarInterface).updateSaveButton()
	}
}
