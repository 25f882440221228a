/*
 * Two internal Compose pieces for a photos screen: a pill-shaped mode tab whose look changes with
 * a selected flag, and a rounded filter bar that shows a chosen label or a hint, with an optional
 * clear button and a dropdown button. Both hold no state of their own. Callers pass in selection,
 * enabled and clearable flags and get clicks back through callbacks, so each recomposition draws
 * only from the values passed in.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

@Composable
internal fun PhotosLegacyModeTab(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the blue fill and the click ripple both follow
    // the 16 dp corners. That radius is half the 32 dp height, which gives the tab fully round
    // ends.
    Box(
        modifier = Modifier
            .width(64.dp)
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) LookCamComposeColors.themeBlue else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The selected flag switches color and weight together: white bold text on theme blue when
        // selected, normal secondary-colored text on a transparent box otherwise.
        Text(
            text = text,
            color = if (selected) Color.White else LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Tapping anywhere on the row and tapping the dropdown button both call onFilterClick, and both
 * obey enabled. The clear button calls onClearFilterClick and is shown only when canClear is true.
 */
@Composable
internal fun PhotosLegacyDeviceFilterBar(
    selectedLabel: String?,
    unselectedHint: String,
    enabled: Boolean,
    canClear: Boolean,
    onFilterClick: () -> Unit,
    onClearFilterClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null, empty and whitespace-only labels all count as no selection, so a label of "  " gets
    // the hint's plain styling, matching the fallback in shownText.
    val hasSelection = !selectedLabel.isNullOrBlank()

    // The 25 dp corner radius is half the 50 dp height, which makes the card a pill shape.
    Card(
        modifier = modifier.height(50.dp),
        shape = RoundedCornerShape(25.dp),
        colors = CardDefaults.cardColors(
            containerColor = LookCamComposeColors.surface,
        ),
        elevation = CardDefaults.elevatedCardElevation(
            defaultElevation = 2.dp,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = enabled, onClick = onFilterClick)
                .padding(start = 16.dp, end = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to the hint when no usable label is selected
            val shownText = selectedLabel?.takeIf { it.isNotBlank() } ?: unselectedHint
            // weight(1f) gives the text only the width left after the buttons, so a long label is
            // cut to one line with an ellipsis rather than pushing the buttons out of the bar.
            Text(
                text = shownText,
                color = if (hasSelection) LookCamComposeColors.themeBlue else LookCamComposeColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = if (hasSelection) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )

            // The clear button ignores both enabled and hasSelection, so it can stay tappable
            // while the bar is disabled. Its own click handler takes the tap, so the row's
            // onFilterClick does not also fire.
            if (canClear) {
                IconButton(
                    onClick = onClearFilterClick,
                    modifier = Modifier.size(36.dp),
                    colors = IconButtonDefaults.iconButtonColors(
                        contentColor = LookCamComposeColors.themeBlue,
                    ),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "clear_mac_filter",
                    )
                }
            }

            // When enabled is false, this button draws its arrow in theme blue at 45% alpha, and
            // it does not respond to taps.
            IconButton(
                onClick = onFilterClick,
                enabled = enabled,
                modifier = Modifier.size(44.dp),
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = LookCamComposeColors.themeBlue,
                    disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.45f),
                ),
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = "mac_filter_action",
                )
            }
        }
    }
}
