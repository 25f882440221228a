/*
 * Draws a top app bar whose background extends under the status bar, with an optional up button at
 * the start, a centered title or custom title slot, trailing actions at the end, and an optional
 * divider underneath. The three slots share one Box and are placed only by alignment, so none of
 * them reserves width against the others. The caller's container and content colors are passed
 * down to every slot.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R

/**
 * When titleContent is non-null it replaces the text entirely and title is ignored.
 * navigationIconColor defaults to whatever contentColor resolves to for this call.
 */
@Composable
fun LookCamTopBar(
    title: String,
    onNavigateUp: () -> Unit,
    modifier: Modifier = Modifier,
    showNavigationIcon: Boolean = true,
    @DrawableRes navigationIconRes: Int = R.drawable.ic_left,
    navigationContentDescription: String? = null,
    showBottomDivider: Boolean = false,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    navigationIconColor: Color = contentColor,
    bottomDividerColor: Color = MaterialTheme.colorScheme.outlineVariant,
    titleContent: @Composable (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The status bar inset is both added to the height and applied as top padding, so the
        // background fills behind the status bar while the content stays below it. For example, a
        // 56dp bar height with a 24dp inset gives an 80dp Box with a 56dp content area.
        val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val topAppBarHeight = dimensionResource(R.dimen.top_app_bar_height)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(topAppBarHeight + statusBarTopPadding)
                .background(containerColor)
                .padding(top = statusBarTopPadding)
        ) {
            if (showNavigationIcon) {
                // A 48dp button holds a 24dp icon. The button's content color is set, but the
                // icon's explicit tint below takes precedence.
                IconButton(
                    onClick = onNavigateUp, modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(48.dp),
                    colors = IconButtonDefaults.iconButtonColors(contentColor = contentColor)
                ) {
                    Icon(
                        painter = painterResource(navigationIconRes),
                        contentDescription = navigationContentDescription ?: stringResource(R.string.global_cancel),
                        modifier = Modifier.size(24.dp),
                        tint = navigationIconColor
                    )
                }
            }

            if (titleContent == null) {
                Text(
                    modifier = Modifier.align(Alignment.Center),
                    color = contentColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                    text = title
                )
            } else {
                // The wrapper Box centers custom title content of any size inside the bar.
                Box(modifier = Modifier.align(Alignment.Center), contentAlignment = Alignment.Center) {
                    titleContent()
                }
            }

            // Actions inherit the bar's content color
            CompositionLocalProvider(LocalContentColor provides contentColor) {
                // The Row is sized to its contents and pinned to the end, so Start arrangement
                // only orders the actions from left to right.
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    actions()
                }
            }
        }

        // The divider sits outside the colored Box and adds 1dp below the bar's full height.
        if (showBottomDivider) {
            HorizontalDivider(
                thickness = 1.dp,
                color = bottomDividerColor
            )
        }
    }
}
