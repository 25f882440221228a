/*
 * Keeps ready-made composable lambdas as fields of one object, so each lambda is built once and
 * the same instance is returned on every read. The slots cover a loading view, three icons at 24
 * or 18 dp, a small progress spinner for a lazy list item, and a screen preview with fixed sample
 * state. None of the lambdas takes arguments or captures outside values, so reusing one instance
 * never changes what it draws.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.photos.PhotoDeviceOption
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotoMediaSource
import com.pelvivio.look_cam.ui.photos.PhotosUiState

/**
 * The object is created on first access and all its fields are set up then, so reading any one
 * lambda builds every one of them once.
 */
internal object `ComposableSingletons$PhotosLegacyScreenKt` {

    /**
     * Wraps the legacy loading view in a no-argument lambda, so it fits any slot that expects a
     * plain composable.
     */
    internal val `lambda$_48672408`: @Composable () -> Unit = {
        PhotosLegacyLoading()
    }

    // Empty content for the refresh state panel.
    internal val `lambda$745489947`: @Composable BoxScope.() -> Unit = {
    }

    /**
     * Its content description comes from a string resource, so screen readers announce the device
     * filter action instead of the image.
     */
    internal val `lambda$1883365961`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.mipmap.image_nav_filter),
            contentDescription = stringResource(id = R.string.media_filter_select_device),
            modifier = Modifier.size(24.dp),
            tint = LookCamComposeColors.themeBlue
        )
    }

    /**
     * Uses the same 24 dp size and theme blue tint as the filter icon, so the two icons look
     * alike.
     */
    internal val `lambda$239087522`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_toolbar_list),
            contentDescription = stringResource(id = R.string.photos_switch_view),
            modifier = Modifier.size(24.dp),
            tint = LookCamComposeColors.themeBlue
        )
    }

    /**
     * Unlike the two icons above, this one is 18 dp and sets no tint, so Icon uses its default
     * content colour.
     */
    internal val `lambda$286102692`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_close),
            contentDescription = stringResource(id = R.string.global_cancel),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The receiver is LazyItemScope, so this spinner can only be used as a lazy list item, and the
     * 2 dp stroke keeps it thin at 24 dp.
     */
    internal val `lambda$294724571`: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    }

    // Preview of the screen with one device and one local recording.
    internal val `lambda$_1969843186`: @Composable () -> Unit = {
        PhotosLegacyScreen(
            state = PhotosUiState(
                deviceOptions = listOf(PhotoDeviceOption("device-1", "Camera")),
                isLoading = false,
                items = listOf(
                    PhotoItemUi(
                        path = "/tmp/device-1-20260508.jpg",
                        name = "device-1-20260508.jpg",
                        lastModified = 1_778_200_000_000L,
                        source = PhotoMediaSource.LocalRecording
                    )
                )
            ),
            onNavigateUp = {},
            onModeClick = {},
            onFilterClick = {},
            onClearFilterClick = {},
            onRefresh = {},
            onLoadMore = {},
            onPreviewClick = {},
            onPreviewLongClick = {},
            onRetryClick = {}
        )
    }
}
