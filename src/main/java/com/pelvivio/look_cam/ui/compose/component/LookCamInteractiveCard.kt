/*
 * Wraps a Material3 Card and picks, from which callbacks are non-null, a click modifier that is
 * appended after the caller's modifier. Shape, color, border and elevation pass straight through
 * to Card, with elevation defaulting to 0 dp so the card lies flat unless the caller asks
 * otherwise.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * 统一可交互卡片容器。
 *
 * 模式：
 * - 传 [onLongClick]：优先使用 combinedClickable；[onClick] 为空时 onClick 为 no-op。
 * - 仅传 [onClick]：使用 clickable。
 * - 两者均为 null：不挂载点击，作为静态卡片渲染。
 */
@Composable
fun LookCamInteractiveCard(
    onClick: (() -> Unit)?,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(12.dp),
    containerColor: Color = LookCamComposeColors.surfaceContainer,
    border: BorderStroke? = null,
    elevation: CardElevation = CardDefaults.cardElevation(
        defaultElevation = 0.dp,
    ),
    content: @Composable ColumnScope.() -> Unit
) {
    // enabled only reaches the click modifiers, so with both callbacks null it has no effect and
    // the card looks the same either way.
    val interactionModifier = when {
        onLongClick != null -> Modifier.combinedClickable(
            enabled = enabled,
            onLongClick = onLongClick,
            onClick = { onClick?.invoke() }
        )

        onClick != null -> Modifier.clickable(
            enabled = enabled,
            onClick = onClick
        )

        else -> Modifier
    }

    // The click modifier comes after the caller's modifier, so padding the caller applies there
    // lies outside the tappable area.
    Card(
        modifier = modifier.then(interactionModifier),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = elevation,
        border = border,
    ) {
        content()
    }
}
