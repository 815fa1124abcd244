package com.norretia.plugins.browser

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.progressSemantics
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.norretia.plugins.browser.ui.theme.seed

/**
 * Plain file-level flag, not Compose state, so a change to it is only picked up on a later
 * recomposition triggered by something else. It gates both the notice text and the two-button row
 * together.
 */
private var shouldDisplayExtLinkNotice = false

/**
 * Close, loading and notice card body, laid out inside the caller's column. Colours switch on
 * isLight: white in light mode, grey otherwise.
 */
@Composable
fun ColumnScope.CardContent(
    dismissState: MutableState<Boolean>,
    isLight: Boolean,
    imageUrl: String?,
    isArchived: Boolean,
    progress: Int,
    noticeText: String,
    onAction: () -> Unit,
    activity: Activity,
    noticeState: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .offset(y = (-2).dp)
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Close only clears dismissState; noticeState is left as is, unlike the "No take me back"
        // button.
        IconButton(
            onClick = { dismissState.value = false }
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close",
                tint = if (isLight) Color.White else Color.LightGray,
            )
        }
    }
    // The -12dp offset pulls the body up under the close row so the card doesn't show a gap.
    Column(
        modifier = Modifier
            .offset(y = (-12).dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // With no image to show, a loading message stands in, worded by isArchived.
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                modifier = Modifier
                    .height(35.dp),
                contentDescription = null,
            )
        } else {
            Text(
                modifier = Modifier.wrapContentSize(align = Alignment.Center),
                text = if (isArchived) {
                    "Loading archived listing..."
                } else {
                    "Loading seller site..."
                },
                textAlign = TextAlign.Center,
            )
        }
        Spacer(modifier = Modifier.height(20.dp))
        // Maps a 0–100 percentage to the indicator's 0–1 fraction, e.g. 45 becomes 0.45.
        val curProgress = progress / 100f
        LinearProgressIndicator(
            color = if (isLight) Color.White else Color.LightGray,
            progress = { curProgress },
        )

        Spacer(modifier = Modifier.height(20.dp))
        // At 100 or more the spinner is swapped for a completed check.
        if (progress >= 100) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = "Completed",
                tint = seed,
                modifier = Modifier.size(25.dp),
            )
        } else {
            // No progress value is passed, so this spinner is indeterminate; progressSemantics()
            // with no arguments marks it the same way for accessibility.
            CircularProgressIndicator(
                modifier = Modifier
                    .progressSemantics()
                    .size(25.dp),
                color = if (isLight) Color.White else Color.LightGray
            )
        }

        shouldDisplayExtLinkNotice.takeIf { b -> b }?.let {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                modifier = Modifier.padding(horizontal = 24.dp),
                color = if (isLight) Color.White else Color.DarkGray,
                text = noticeText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    shouldDisplayExtLinkNotice.takeIf { b -> b }?.let {
        Spacer(modifier = Modifier.height(20.dp))
        Row(
            modifier = Modifier
                .offset(y = (-12).dp)
                .align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(30.dp)
            ) {
                // onAction runs first, then both dismissState and noticeState are cleared, so the
                // card and the notice close together.
                Button(
                    border = BorderStroke(
                        1.dp,
                        if (isLight) Color.White else seed
                    ),
                    onClick = {
                        onAction()
                        dismissState.value = false
                        noticeState.value = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = if (isLight) Color.White else seed,
                    ),
                ) {
                    Text("No take me back")
                }
                // Only the activity and dismissState are passed; noticeState is not changed here.
                Button(
                    onClick = {
                        onSecondaryActionClick(activity, dismissState)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = seed,
                        contentColor = Color.White,
                    ),
                ) {
                    Text("Yes, I want to leave")
                }
            }

        }
    }

}
