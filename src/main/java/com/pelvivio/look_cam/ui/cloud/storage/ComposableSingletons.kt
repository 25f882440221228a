/*
 * Holds reusable Compose content for the cloud storage screen as lambdas stored in vals of a
 * Kotlin object, so each lambda instance is created once and the same one is handed to every
 * caller. The pieces are an accessible device filter icon, a preview of the whole screen, a
 * loading placeholder, and two row-scoped button labels.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

internal object ComposableSingletons {
    /**
     * The icon carries a localized content description so screen readers announce the device
     * filter, and the 20dp size with the theme blue tint is fixed here for every caller.
     */
    internal val deviceFilterIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.mipmap.image_nav_filter),
            contentDescription = stringResource(R.string.media_filter_select_device),
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.themeBlue,
        )
    }

    // Preview content: a single device with the default OBS region and no-op callbacks.
    internal val screenPreview: @Composable () -> Unit = {
        CloudStorageScreen(
            uiState = CloudStorageUiState(
                selectedDeviceId = "device-01",
                deviceOptions = listOf(CloudStorageDeviceOption("device-01", "Front Door")),
                isLoading = false,
                cloudObsRegion = CloudObsRegions.default,
            ),
            summaryRefreshing = false,
            onBackClick = {},
            onHistoryClick = {},
            onRefreshClick = {},
            onRetryRefreshSummaryClick = {},
            onShowRegionDialog = {},
            onRechargeClick = {},
            onOpenStorageVaultClick = {},
            onCloudUploadEnabledChange = {},
            onVideoClick = {},
            onVideoDownloadClick = {},
            onPictureClick = {},
            onPictureDownloadClick = {},
            onDeviceViewClick = {},
            screenNailClick = {},
        )
    }

    /**
     * Takes no arguments, so it can only show CloudStorageLoading's default state.
     */
    internal val loadingContent: @Composable () -> Unit = {
        CloudStorageLoading()
    }

    /**
     * The RowScope receiver means this must be invoked inside a Row, such as a button's content
     * slot, where the text and chevron sit side by side. The chevron has a null description so
     * screen readers read only the text, and its 6dp start padding separates it from the label.
     */
    internal val openCloudServiceLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cloudsd_guide_open_cloud_service),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 6.dp)
                .size(18.dp),
            tint = Color.White,
        )
    }

    /**
     * No color is set here, so the text uses the ambient content color from the enclosing row.
     */
    internal val purchasedLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cloudsd_action_purchased),
            fontSize = 15.sp,
        )
    }
}
