/*
 * Stores preview composable lambdas in fields and hands them out through internal getters, so
 * every caller gets the same lambda instance instead of a new one. One holder serves the media
 * preview screen and its more icon, and the other serves a single pager page. Each lambda is
 * created once, when its holder object is first used.
 */
package com.pelvivio.look_cam.ui.media.preview

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.viewpager2.widget.ViewPager2
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.widget.ZoomableImageView

/**
 * Holders for the composable lambdas of the local media preview screens.
 */
object ComposableSingletons {

    /**
     * Composable lambdas of the local media preview screen.
     */
    object LocalMediaPreviewScreenKt {
        // Preview screen with sample chrome state and no-op callbacks
        private val lambda313242646: @Composable () -> Unit = {
            val chromeState: LocalMediaPreviewChromeState =
                LocalMediaPreviewChromeState("Cloud_2026-05-08_14-14.jpg", "Living Room \u00b7 1/3", true, true, true)
            val onBackClick: () -> Unit = {}
            val onMoreClick: () -> Unit = {}
            val onPageSelected: (ViewPager2) -> Unit = {}
            val onPageScrolled: (ViewPager2) -> Unit = {}
            LocalMediaPreviewScreen(
                chromeState,
                onBackClick,
                onMoreClick,
                onPageSelected,
                onPageScrolled
            )
        }
        /**
         * Returns the stored screen lambda. It passes fixed sample chrome state and callbacks that
         * do nothing, so back, more and page changes have no effect.
         */
        internal fun `getLambda$313242646`(): @Composable () -> Unit {
            return lambda313242646
        }

        // "More" toolbar icon
        private var lambda1099715326: @Composable () -> Unit = {
            Icon(
                painter = painterResource(R.drawable.ic_toolbar_more),
                contentDescription = stringResource(R.string.multi_preview_action_more),
                tint = Color.White
            )
        }
        /**
         * The field is a var, so this getter returns whichever lambda is assigned at the time of
         * the call. The icon is always tinted white, and its description comes from string
         * resources, so it follows the device locale.
         */
        internal fun `getLambda$_1099715326`(): @Composable () -> Unit {
            return lambda1099715326
        }
    }

    /**
     * Composable lambda of the local media preview pager.
     */
    object LocalMediaPreviewPagerAdapterKt {
        // Preview page item with a sample video and no-op callbacks
        private var lambda1107457420: @Composable () -> Unit = {
            val item: PreviewMediaItem =
                PreviewMediaItem("preview-video", "record-2026-05-08.mp4", PreviewMediaKind.Video)
            val onImageLoad: (ZoomableImageView, PreviewMediaItem) -> Unit = { _, _ -> }
            val onImageZoomChanged: (ZoomableImageView) -> Unit = {}
            val onItemSingleTap: (PreviewMediaItem) -> Unit = {}
            val onItemLongPress: (PreviewMediaItem) -> Unit = {}
            LocalMediaPreviewPageItem(
                item,
                false,
                false,
                onImageLoad,
                onImageZoomChanged,
                onItemSingleTap,
                onItemLongPress
            )
        }
        /**
         * Returns the stored page lambda. It renders a Video-kind item, passes false for both
         * flags of LocalMediaPreviewPageItem, and uses no-op callbacks for image load, zoom, tap
         * and long press.
         */
        internal fun `getLambda$1107457420`(): @Composable () -> Unit {
            return lambda1107457420
        }
    }
}
