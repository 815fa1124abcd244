package com.norretia.plugins.browser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norretia.plugins.browser.ui.theme.md_theme_light_onPrimary

// Content of the bottom app bar: result actions on the "appresults" route,
// listing statistics on the "apptrends" route.
@Composable
private fun RowScope.bottomBar(
    onSearchAppResults: () -> Unit,
    onSecondaryClick: () -> Unit,
    onSupportClick: () -> Unit,
    onSearchAppTrends: () -> Unit,
    routeState: MutableState<String>,
    highlighted: Boolean,
    primaryButtonState: MutableState<*>,
    secondaryIconState: MutableState<*>,
    totalListingsState: MutableState<String>,
    averageState: MutableState<String>,
    lowState: MutableState<String>,
    highState: MutableState<String>
) {
                        // This spacer sits outside both branches, so it always renders. On
                        // "apptrends" it adds to the 6dp spacer below, giving a 20dp left inset.
                        Spacer(Modifier.size(14.dp))
                        // Routes are matched by substring rather than equality, and "appresults"
                        // is tested first. A route containing both names shows the results
                        // actions. A route containing neither leaves only the leading spacer in
                        // the bar.
                        if(routeState.value.contains("appresults")) {
                            Button(
                                onClick = onSearchAppResults,
                                colors = ButtonDefaults.elevatedButtonColors()
                            ) {
                                // Passes the button's own RowScope so the helper can lay out
                                // children inside the button's row.
                                singleTabBrowserPrimaryButtonContent(highlighted, primaryButtonState, this)
                            }
                            // A weighted spacer takes all leftover width and pushes the icon
                            // buttons to the right edge. It relies on the RowScope receiver of
                            // this function.
                            Spacer(Modifier.weight(1f))
                            IconButton(
                                onClick = onSecondaryClick
                            ) {
                                singleTabBrowserSecondaryIconContent(highlighted, secondaryIconState)
                            }
                            IconButton(
                                onClick = onSupportClick
                            ) {
                                Icon(imageVector = Icons.Filled.HelpOutline, contentDescription = "Support", tint = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current)
                            }
                            // End insets differ per route: 10dp here and 6dp on "apptrends".
                            Spacer(Modifier.size(10.dp))
                        } else if (routeState.value.contains("apptrends")) {
                            Spacer(Modifier.size(6.dp))

                            Button(
                                onClick = onSearchAppTrends,
                                colors = ButtonDefaults.elevatedButtonColors()
                            ) {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // Each statistic column appears only when its string is
                                    // non-empty, so the button shrinks to the figures present.
                                    // With all four empty, the button has no visible content.
                                    if (totalListingsState.value.isNotEmpty()) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                                            // Labels are 10sp light text above 12sp values. While
                                            // highlighted, text and icon tints switch to the
                                            // light-theme onPrimary color; otherwise they follow
                                            // the surrounding content color.
                                            Text("Total Listings", color = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 10.sp, fontWeight = FontWeight.Light)
                                            Text(totalListingsState.value, color = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 12.sp)
                                        }
                                    }
                                    if (averageState.value.isNotEmpty()) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                                            Text("Avg", color = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 10.sp, fontWeight = FontWeight.Light)
                                            Text(averageState.value, color = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 12.sp)
                                        }
                                    }
                                    if (lowState.value.isNotEmpty()) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                                            Text("Low", color = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 10.sp, fontWeight = FontWeight.Light)
                                            Text(lowState.value, color = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 12.sp)
                                        }
                                    }
                                    if (highState.value.isNotEmpty()) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                                            Text("High", color = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 10.sp, fontWeight = FontWeight.Light)
                                            Text(highState.value, color = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current, fontSize = 12.sp)
                                        }
                                    }
                                }
                            }

                            Spacer(Modifier.weight(1f))

                            IconButton(
                                onClick = onSupportClick
                            ) {
                                Icon(imageVector = Icons.Filled.HelpOutline, contentDescription = "Support", tint = if (highlighted) md_theme_light_onPrimary else LocalContentColor.current)
                            }
                            Spacer(Modifier.size(6.dp))

                        }
}//bottombar
