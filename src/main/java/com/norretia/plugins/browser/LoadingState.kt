package com.norretia.plugins.browser

/**
 * A tab's progress-bar state; only Loading carries a value.
 */
sealed class LoadingState {

    /** The [GeckoSession] has not yet been instantiated. */
    object Initializing : LoadingState()

    /** A progress-bar will be visible displaying the loading progress. */
    data class Loading(val progress: Float) : LoadingState()

    /** The loading process completed and the progress-bar vanishes. */
    object Finished : LoadingState()
}
