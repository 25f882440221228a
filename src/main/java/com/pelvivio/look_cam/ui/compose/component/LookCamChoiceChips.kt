/*
 * Two chip styles for choosing among counted categories, both built on LookCamInteractiveCard and
 * both drawing their label through ChoiceChipText. The segmented chip marks selection by switching
 * its fill from a high surface colour to theme blue with white text. The filter chip keeps a light
 * fill and marks selection with a 1 dp theme-blue border and tinted text. The caller owns the
 * selection: it passes selected and handles onClick, and the chips keep no state.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/** One segment of a segmented tab bar: "title (count)", filled in the theme colour when selected. */
@Composable
fun LookCamSegmentedChoiceChip(
    title: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The segmented chip uses 8 dp corners, tighter than the filter chip's 16 dp pill shape.
    LookCamInteractiveCard(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        containerColor = if (selected) LookCamComposeColors.themeBlue else LookCamComposeColors.surfaceContainerHigh,
    ) {
        // Example label: title "All" and count 12 give "All (12)"; selected text is white so it
        // reads on the blue fill.
        ChoiceChipText(
            text = "$title ($count)",
            color = if (selected) Color.White else LookCamComposeColors.textPrimary,
            selected = selected,
        )
    }
}

/** Outlined filter chip: "title (count)", outlined and tinted in the theme colour when selected. */
@Composable
fun LookCamFilterChoiceChip(
    title: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The border is always drawn; only its colour changes, from divider to theme blue, so the chip
    // keeps the same size when selected.
    LookCamInteractiveCard(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        containerColor = if (selected) LookCamComposeColors.themeBlueContainer else LookCamComposeColors.surface,
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) LookCamComposeColors.themeBlue else LookCamComposeColors.divider,
        ),
    ) {
        ChoiceChipText(
            text = "$title ($count)",
            color = if (selected) LookCamComposeColors.themeBlue else LookCamComposeColors.textSecondary,
            selected = selected,
        )
    }
}

/**
 * Draws a one-line label that fills the chip's width and is centred. A label too long for the chip
 * ends in an ellipsis, which hides the count first because the count sits at the end of the
 * string. Selection only changes the weight, to bold, while the colour comes from the caller.
 */
@Composable
private fun ChoiceChipText(text: String, color: Color, selected: Boolean) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        color = color,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
