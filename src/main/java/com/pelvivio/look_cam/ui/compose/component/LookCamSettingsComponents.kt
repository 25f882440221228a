/*
 * Shared building blocks for settings pages, all coloured from LookCamComposeColors: a section
 * card, a primary button, a divider, clickable and value rows, and two icon holders.
 * LookCamSettingsValueRow is built on LookCamSettingsClickableRow, which chooses between plain and
 * long-press click handling. The section card gives its content a ColumnScope, so rows and
 * dividers placed in it stack vertically. The components keep no state; values and click handlers
 * come from the caller.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/** Rounded surface card that groups the rows of one settings section. */
@Composable
fun LookCamSettingsSectionCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Passes no click handler, so the card adds no click action of its own and leaves clicks to
    // the rows inside it.
    LookCamInteractiveCard(
        onClick = null,
        modifier = modifier,
        containerColor = LookCamComposeColors.surface,
        content = content,
    )
}

/** Full-width filled button for the main action of a settings page. */
@Composable
fun LookCamPrimaryActionButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The height is fixed at 48 dp, and when disabled the button uses the lighter
    // themeBlueHighlight fill while its text stays white.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LookCamComposeColors.themeBlue,
            contentColor = Color.White,
            disabledContainerColor = LookCamComposeColors.themeBlueHighlight,
            disabledContentColor = Color.White,
        ),
    ) {
        Text(text = text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Thin divider between settings rows; the indents keep it clear of the icon column. */
@Composable
fun LookCamSettingsDivider(
    modifier: Modifier = Modifier,
    startIndent: Dp = 0.dp,
    endIndent: Dp = 0.dp
) {
    // The indents are applied as padding, so the line is shortened by their sum; e.g. startIndent
    // 56 dp starts it 56 dp in from the start edge.
    HorizontalDivider(
        modifier = modifier.padding(start = startIndent, end = endIndent),
        thickness = 0.5.dp,
        color = LookCamComposeColors.divider,
    )
}

/**
 * Settings row laid out as a Row; with [onLongClick] it uses combinedClickable, else clickable.
 */
@Composable
fun LookCamSettingsClickableRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    minHeight: Dp = 56.dp,
    content: @Composable RowScope.() -> Unit
) {
    // combinedClickable is used only when a long-press handler exists; enabled applies the same
    // way to both branches.
    val clickModifier = if (onLongClick != null) {
        Modifier.combinedClickable(enabled = enabled, onLongClick = onLongClick, onClick = onClick)
    } else {
        Modifier.clickable(enabled = enabled, onClick = onClick)
    }
    // The click modifier comes before the caller's modifier and before the horizontal padding, so
    // the whole row, padding included, reacts to touches. defaultMinSize keeps at least minHeight,
    // 56 dp by default, while taller content can still grow the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(clickModifier)
            .then(modifier)
            .defaultMinSize(minHeight = minHeight)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Clickable row with a label on the start side and its current value (and a chevron) at the end. */
@Composable
fun LookCamSettingsValueRow(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showChevron: Boolean = false
) {
    // Value rows use a 48 dp minimum height instead of the 56 dp default.
    LookCamSettingsClickableRow(onClick = onClick, modifier = modifier, minHeight = 48.dp) {
        // weight(1f) lets the label take the space the value and chevron leave, and a long label
        // is ellipsised.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The value keeps its natural width and has no ellipsis, so an overlong value is clipped
        // to one line.
        Text(
            text = value,
            modifier = Modifier.padding(start = 8.dp),
            color = LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
            maxLines = 1,
        )
        // The chevron is decorative, so it has no content description.
        if (showChevron) {
            Icon(
                painter = painterResource(id = R.drawable.ic_chevron_right),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(16.dp),
                tint = LookCamComposeColors.textSecondary,
            )
        }
    }
}

/** Fixed-size slot holding a settings row icon, so row texts line up. */
@Composable
fun LookCamSettingsIconSlot(
    @DrawableRes iconRes: Int,
    modifier: Modifier = Modifier
) {
    // A 22 dp icon is centred in a 24 dp box. Color.Unspecified keeps the drawable's own colours.
    Box(modifier = modifier.size(24.dp), contentAlignment = Alignment.Center) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.Unspecified,
        )
    }
}

/** Square tinted tile with an icon, leading an information card. */
@Composable
fun LookCamInfoIconTile(
    @DrawableRes iconRes: Int,
    modifier: Modifier = Modifier
) {
    // A 44 dp tile with a 10 dp rounded theme-blue background holds a 26 dp icon drawn in its own
    // colours.
    Box(
        modifier = modifier
            .size(44.dp)
            .background(LookCamComposeColors.themeBlueContainer, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = Color.Unspecified,
        )
    }
}
