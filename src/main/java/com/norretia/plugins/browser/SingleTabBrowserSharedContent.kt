/*
 * Holds reusable composable lambdas for icons, button labels and an empty title, so screens can
 * pass the same instances as slot contents.
 */
package com.norretia.plugins.browser

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norretia.plugins.browser.ui.theme.md_theme_light_onPrimary

// Shared composable contents used by the single tab browser's toolbar and dialogs.
internal object SingleTabBrowserSharedContent {
  @JvmField
  val openInBrowserIcon: @Composable () -> Unit = {
    Image(
        painterResource(R.drawable.baseline_open_in_browser_24),
        contentDescription = "Open in browser",
        modifier = Modifier.size(28.dp),
        colorFilter = ColorFilter.tint(Color.White, BlendMode.SrcAtop),
    )
  }

  /**
   * Tinted with the light theme's onPrimary regardless of the active theme.
   */
  @JvmField
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Close", tint = md_theme_light_onPrimary)
  }

  /**
   * The RowScope receiver lets this fill button content slots, which are typed as RowScope
   * lambdas.
   */
  @JvmField
  val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Renders nothing visible yet keeps the title slot filled with a one-line Text.
   */
  @JvmField
  val emptyTitleText: @Composable () -> Unit = {
    Text("", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  @JvmField
  val shareIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Share, "Share", tint = md_theme_light_onPrimary)
  }

  @JvmField
  val okText: @Composable RowScope.() -> Unit = {
    Text("OK")
  }
}
