/*
 * Holds reusable composable lambdas for the message screen: a blank box body, a loading row for
 * the list footer, a whole-screen loading state, the device-filter icon, and a preview built from
 * one sample device and one message. Each is a val created once with the object. They share no
 * mutable state and read only string and image resources and theme colors.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * MessageScreen 使用的可组合单例 lambda。
 */
internal object ComposableSingletonsMessageScreen {
    /**
     * Draws nothing, for use where a BoxScope content slot is required but should stay blank.
     */
    val emptyBoxContent: @Composable (BoxScope.() -> Unit) = {
    }

    // 列表底部“加载中”行
    val loadingMoreRow: @Composable (LazyItemScope.() -> Unit) = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner and its label are centered as a pair across the full width and aligned
            // vertically to each other, with 12dp of padding above and below the row.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
            // The label string comes from the base module's R rather than this app's R, and the
            // 8dp start padding separates it from the spinner.
            Text(
                text = stringResource(com.pelvivio.look_cam.base.R.string.base_loading),
                modifier = Modifier.padding(start = 8.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 12.sp
            )
        }
    }

    /**
     * Whole-content loading state; all of its layout is left to MessageLoading.
     */
    val loadingContent: @Composable (() -> Unit) = {
        MessageLoading()
    }

    /**
     * The icon is fixed at 20dp, and its content description uses the select-device string, so
     * screen readers announce the filter action instead of an image.
     */
    val deviceFilterIcon: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(R.mipmap.image_nav_filter),
            contentDescription = stringResource(R.string.media_filter_select_device),
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Preview state: selectedSn matches the only device and the only record, and the device
     * selector is not shown. Every callback does nothing.
     */
    val screenPreview: @Composable (() -> Unit) = {
        val state = MessageUiState(
            selectedDeviceId = "B000580WCNFF",
            deviceOptions = listOf(
                MessageDeviceOption(
                    "B000580WCNFF",
                    "Living Room"
                )
            ),
            canLoadMore = true,
            messages = listOf(
                MessageItemUi(
                    1L,
                    "B000580WCNFF",
                    "Living Room",
                    UiText.Resource(R.string.message_type_motion),
                    "2026-05-08 14:14:00",
                    "https://example.com/image.jpg"
                )
            )
        )
        MessageScreen(
            state = state,
            onFilterClick = {},
            onRefresh = {},
            onLoadMore = {},
            onMessageClick = {},
            onMessageLongClick = {},
            onRetryClick = {}
        )
    }
}
