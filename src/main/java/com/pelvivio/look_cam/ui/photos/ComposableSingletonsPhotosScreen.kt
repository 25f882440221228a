/*
 * Keeps Compose lambdas as single object-level values, so the photos screen and its preview can
 * reuse them instead of creating new ones. The screen preview feeds PhotosScreen a fixed
 * PhotosUiState built from two private sample lists. The other values are icon, label, loading and
 * empty slots. Each icon takes its contentDescription from a string resource, and three of the
 * five icons are tinted with the theme blue.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * 相册页 Compose 预览，以及工具栏图标、加载行等复用的 Compose 片段。
 */
internal object ComposableSingletonsPhotosScreen {

    /**
     * The single option's id matches selectedDeviceId in the preview state, so the selected id
     * resolves to a listed option.
     */
    private val previewDevices = listOf(
        PhotoDeviceOption(deviceId = "B000580WCNFF", alias = "Living Room")
    )

    /**
     * The first item keeps the default source and the second sets CloudDownload, so the preview
     * shows items from two sources. Both items share one timestamp.
     */
    private val previewPhotos = listOf(
        PhotoItemUi(path = "/tmp/one.jpg", name = "one.jpg", lastModified = 1_777_777_777_000L),
        PhotoItemUi(
            path = "/tmp/two.mp4",
            name = "two.mp4",
            lastModified = 1_777_777_777_000L,
            source = PhotoMediaSource.CloudDownload
        )
    )

    /**
     * The state uses Photo mode with loading off and two items, so the screen gets content rather
     * than a loading state.
     */
    val screenPreview: @Composable () -> Unit = {
        // 除状态外的 15 个回调在预览中均为空实现，最后一个参数取默认值。
        PhotosScreen(
            PhotosUiState(
                mode = AlbumMode.Photo,
                selectedDeviceId = "B000580WCNFF",
                deviceOptions = previewDevices,
                isLoading = false,
                items = previewPhotos
            ),
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }

    /**
     * Wraps PhotosLoading in a no-argument slot, so it can be passed wherever a plain composable
     * is expected.
     */
    val loadingContent: @Composable () -> Unit = {
        PhotosLoading()
    }

    /**
     * Sized at 20 dp with no tint argument, so it uses the default Icon tint rather than the theme
     * blue.
     */
    val editIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_edit),
            contentDescription = stringResource(R.string.cloudsd_action_edit),
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Sized at 24 dp and tinted with the theme blue, like the download center icon.
     */
    val switchViewIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_toolbar_multi_device),
            contentDescription = stringResource(R.string.photos_switch_view),
            modifier = Modifier.size(24.dp),
            tint = LookCamComposeColors.themeBlue
        )
    }

    val downloadCenterIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_cloud_manage_downloaded),
            contentDescription = stringResource(R.string.download_center_title),
            modifier = Modifier.size(24.dp),
            tint = LookCamComposeColors.themeBlue
        )
    }

    /**
     * Loaded from a mipmap resource rather than a drawable, at 20 dp with the theme tint.
     */
    val deviceFilterIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.mipmap.image_nav_filter),
            contentDescription = stringResource(R.string.media_filter_select_device),
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.themeBlue
        )
    }

    /**
     * At 18 dp this is the smallest icon here, and it is untinted.
     */
    val cancelIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = stringResource(R.string.global_cancel),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The receiver is RowScope, so this fits a slot whose content runs inside a Row, such as a
     * Material3 button's content.
     */
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.global_done),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Draws nothing. It fills a BoxScope slot when no content is wanted.
     */
    val emptyBoxContent: @Composable BoxScope.() -> Unit = {}

    /**
     * The receiver is LazyGridItemScope, so this is the content of one lazy-grid item.
     * fillMaxWidth with centered arrangement places the spinner and text in the middle of that
     * item's width.
     */
    val loadingMoreRow: @Composable LazyGridItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No progress value is given, so the indicator spins indefinitely. Its 18 dp size and
            // 2 dp stroke keep it small beside the 12 sp label.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            // The string comes from the base module's R class, not the app R imported above. The 8
            // dp start padding separates the label from the spinner.
            Text(
                text = stringResource(com.pelvivio.look_cam.base.R.string.base_loading),
                modifier = Modifier.padding(start = 8.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 12.sp
            )
        }
    }
}
