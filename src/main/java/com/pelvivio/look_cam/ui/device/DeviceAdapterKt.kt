/*
 * Draws one device row in Compose. With no row it draws an empty Box, and otherwise a DeviceCard
 * that gets the row, the callbacks and an 8 dp bottom padding. The preview shows one sample online
 * device inside the app theme.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

@Composable
fun DeviceAdapterItem(
    item: DeviceRowUi?,
    onDeviceClick: (DeviceRowUi) -> Unit,
    onActionsClick: (DeviceRowUi) -> Unit,
    onCloudClick: (DeviceRowUi) -> Unit,
    onTimeFlagClick: (DeviceRowUi) -> Unit,
    onItemLongClick: (DeviceRowUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // null comes from DeviceAdapter holders that are not yet bound or have been recycled. The Box
    // still applies the caller's modifier.
    if (item == null) {
        Box(
            modifier = modifier
        )
        return
    }

    // Arguments are positional, so their order must match DeviceCard's parameters. The bottom
    // padding is added on top of the caller's modifier.
    DeviceCard(
        item,
        true,
        onDeviceClick,
        onActionsClick,
        onCloudClick,
        onTimeFlagClick,
        modifier.padding(bottom = 8.dp),
        onItemLongClick
    )
}

@Composable
private fun DeviceAdapterItemPreview() {
    LookCamComposeTheme {
        // Sample row with no thumbnail and supportsTimeFlag set to true. The callbacks do nothing.
        DeviceAdapterItem(
            item = DeviceRowUi(
                deviceId = "device-1",
                alias = "门口摄像头",
                status = DeviceStatus.Online,
                statusText = UiText.Dynamic("在线"),
                statusColorRes = R.color.title_blue,
                thumbnailPath = null,
                supportsTimeFlag = true
            ),
            onDeviceClick = {},
            onActionsClick = {},
            onCloudClick = {},
            onTimeFlagClick = {},
            onItemLongClick = {},
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
