/*
 * Wraps a BottomToolbarInterface receiver as a zero-argument function whose invoke and
 * callUpdateJumpText both call updateJumpText; SingleTabBrowserContent passes the bound
 * callUpdateJumpText to PrimaryWebView.
 */
package com.norretia.plugins.browser

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateJumpTextReference(receiver: Any?) :
	FunctionReferenceImpl(
		0,
		receiver,
		BottomToolbarInterface::class.java,
		"updateJumpText",
		"updateJumpText()V",
		0
	), kotlin.jvm.functions.Function0<Any?> {

		override fun invoke() {
			(this.receiver as BottomToolbarInterface).updateJumpText()
		}

		@Suppress("FunctionName")
		fun callUpdateJumpText() {
			(this.receiver as BottomToolbarInterface).updateJumpText()
		}
}
