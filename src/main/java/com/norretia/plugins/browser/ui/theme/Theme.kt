/*
 * Holds the browser's colour constants and a Material 3 theme. The theme picks its colour scheme
 * from ThemeState.isDark, which the activity sets. Both schemes use the same seed as primary and
 * share the surfaceVariant colours used elsewhere in the toolbar and card code.
 */
package com.norretia.plugins.browser.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

val seed = Color(0xFF3880FF)
val md_theme_light_onPrimary = Color(0xFFFFFFFF)
val md_theme_light_surfaceVariant = Color(0xFFE1E2EC)
val ionic_theme_dark_surfaceVariant = Color(0xFF1F1F1F)

/** The browser's theme choice; the activity sets it from its theme option. */
object ThemeState {
    // Backed by Compose snapshot state, so a composable that reads it, such as
    // TempestBrowserTheme, recomposes when it changes.
    var isDark by mutableStateOf(false)
}

@Composable
fun TempestBrowserTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (ThemeState.isDark) {
            // Only primary and surfaceVariant are overridden; every other role keeps the Material
            // dark default.
            darkColorScheme(primary = seed, surfaceVariant = ionic_theme_dark_surfaceVariant)
        } else {
            // The light scheme also sets onPrimary, which the dark scheme leaves at its default.
            lightColorScheme(primary = seed, onPrimary = md_theme_light_onPrimary, surfaceVariant = md_theme_light_surfaceVariant)
        },
        content = content,
    )
}
