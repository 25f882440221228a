/*
 * Renders one entry of the device settings list in Compose, either a section header, a tappable
 * card row, or an empty placeholder. DeviceSettingsAdapterItem picks the renderer from the item's
 * type. Each row takes its text, icon and flags from the DeviceSettingsRenderItem.Row it is given.
 * A tap hands back the row's underlying DeviceSettingsItemUi through onItemClick. Row icons are
 * drawn by a classic ImageView hosted inside Compose.
 */
package com.pelvivio.look_cam.ui.device.settings

import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * The when covers both subtypes and null, and a null item yields an empty Box that still applies
 * the caller's modifier, so the slot exists with no visible content.
 */
@Composable
internal fun DeviceSettingsAdapterItem(
    item: DeviceSettingsRenderItem?,
    onItemClick: (DeviceSettingsItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    when (item) {
        is DeviceSettingsRenderItem.Header -> DeviceSettingsAdapterHeader(item.title, modifier)
        is DeviceSettingsRenderItem.Row -> DeviceSettingsAdapterRow(item, onItemClick, modifier)
        null -> Box(modifier = modifier)
    }
}

/**
 * Header text gets a 20dp top gap against 4dp below, visually grouping it with the rows that
 * follow, and is cut to one ellipsized line.
 */
@Composable
internal fun DeviceSettingsAdapterHeader(
    title: String,
    modifier: Modifier = Modifier
) {
    Text(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 20.dp, end = 4.dp, bottom = 4.dp),
        text = title,
        color = LookCamComposeColors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Tapping passes row.item, the DeviceSettingsItemUi, to onItemClick, not the render wrapper. When
 * row.clickable is false the card ignores taps.
 */
@Composable
internal fun DeviceSettingsAdapterRow(
    row: DeviceSettingsRenderItem.Row,
    onItemClick: (DeviceSettingsItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    // The top padding sits outside the clickable modifier, so the 8dp gap between cards is not
    // part of the touch area.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clickable(enabled = row.clickable) { onItemClick(row.item) },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider)
    ) {
        // The 64dp minimum height keeps title-only rows as tall as rows with a summary. With 14dp
        // padding above and below, 36dp remains for content at the minimum.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no icon resource the column starts directly at the 18dp inner padding, without
            // the 14dp icon gap.
            row.iconRes?.let { iconRes ->
                LegacySettingsIcon(iconRes = iconRes, modifier = Modifier.padding(end = 14.dp))
            }
            // Weight 1f makes the text column take all width left after the icon and chevron, so
            // long titles ellipsize instead of pushing the chevron off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = row.title,
                    color = if (row.destructive) Color(0xFFFF3B30) else LookCamComposeColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A null or blank summary, such as one of only spaces, adds no Text and no 4dp top
                // gap.
                row.summary
                    ?.takeIf { summary -> summary.isNotBlank() }
                    ?.let { summary ->
                        Text(
                            modifier = Modifier.padding(top = 4.dp),
                            text = summary,
                            color = LookCamComposeColors.textSecondary,
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
            }
            // The chevron depends only on row.navigation, not on the kind of the wrapped item.
            if (row.navigation) {
                Icon(
                    modifier = Modifier.size(20.dp),
                    painter = painterResource(R.drawable.ic_chevron_right),
                    contentDescription = null,
                    tint = LookCamComposeColors.textSecondary
                )
            }
        }
    }
}

/**
 * AndroidView's factory creates the ImageView once, update sets the resource again on
 * recomposition so a changed iconRes is shown, and onRelease clears the drawable when the view is
 * released.
 */
@Composable
private fun LegacySettingsIcon(
    iconRes: Int,
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier.size(22.dp),
        factory = { context ->
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
        },
        update = { imageView -> imageView.setImageResource(iconRes) },
        onRelease = { imageView -> imageView.setImageDrawable(null) }
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFF2F5FA)
@Composable
private fun DeviceSettingsAdapterItemPreview() {
    LookCamComposeTheme {
        Column(modifier = Modifier.padding(18.dp)) {
            // The wrapped item is a Navigation entry while navigation is false, so the preview
            // shows no chevron. The render flags decide the layout independently of the item type.
            DeviceSettingsAdapterItem(
                item = DeviceSettingsRenderItem.Row(
                    item = DeviceSettingsItemUi.Navigation(
                        key = "device_option",
                        iconRes = R.drawable.settings_device_option,
                        title = com.pelvivio.look_cam.common.ui.UiText.Resource(R.string.settings_device_option_title),
                        summary = com.pelvivio.look_cam.common.ui.UiText.Resource(R.string.settings_device_option_summary)
                    ),
                    title = "设备选项",
                    summary = "协议、LED、充电保护和重启",
                    iconRes = R.drawable.settings_device_option,
                    clickable = true,
                    destructive = false,
                    navigation = false
                ),
                onItemClick = {}
            )
        }
    }
}
