/*
 * Renders the body of a live stream quality dialog: a header with the device name, up to three
 * tappable quality rows and a cancel row, with one-dp dividers between them. The public composable
 * holds no state. It reports a tapped option through onOptionClick and the cancel row through
 * onCancelClick, so showing and dismissing the dialog is up to the caller. A private row
 * composable gives every row the same fixed height and styling, and a preview renders the dialog
 * in the app theme with two options.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ppcs.media.live.LiveStreamOption
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

@Composable
fun LiveQualityDialogContent(
    deviceName: String,
    options: List<LiveStreamOption>,
    onOptionClick: (LiveStreamOption) -> Unit,
    onCancelClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The width is fixed at 280dp. The shape and border draw the dialog's rounded outline.
    Surface(
        modifier = modifier.width(280.dp),
        shape = RoundedCornerShape(8.dp),
        color = LookCamComposeColors.surface,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
    ) {
        // Clipping to the same 8dp shape keeps the row backgrounds and click effects inside the
        // rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(LookCamComposeColors.surface),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A long device name is cut to one line with an ellipsis, so the header never grows
            // taller.
            Text(
                text = deviceName,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                color = LookCamComposeColors.themeBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            HorizontalDivider(thickness = 1.dp, color = LookCamComposeColors.divider)
            // At most three quality options are offered
            options.take(3).forEach { option ->
                LiveQualityDialogOption(
                    text = option.title,
                    onClick = { onOptionClick(option) },
                )
                // A divider follows every option, including the last, so the cancel row is always
                // set apart. For example, with five options, three rows render and four dividers
                // appear in total. With an empty list, only the header divider sits above cancel.
                HorizontalDivider(thickness = 1.dp, color = LookCamComposeColors.divider)
            }
            // The cancel label comes from a string resource, and its tap calls onCancelClick
            // rather than onOptionClick.
            LiveQualityDialogOption(
                text = stringResource(R.string.global_cancel),
                onClick = onCancelClick,
            )
        }
    }
}

@Composable
private fun LiveQualityDialogOption(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because clickable comes before padding, the whole 44dp row is the tap target, padding
    // included. The 12dp vertical padding leaves 20dp for the single line of text.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = LookCamComposeColors.textPrimary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Preview(showBackground = true)
@Composable
private fun LiveQualityDialogContentPreview() {
    LookCamComposeTheme {
        LiveQualityDialogContent(
            deviceName = "50CJDWZMKWBFHPXH7111",
            options = listOf(LiveStreamOption("HD", 1, 1), LiveStreamOption("SD", 2, 2)),
            onOptionClick = {},
            onCancelClick = {},
        )
    }
}
