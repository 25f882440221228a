/*
 * Private composables for the LAN add-device screen: a tinted refresh icon, an empty-list
 * placeholder, and two previews that render the loading view and the full screen with fixed sample
 * data. None of them hold state; each only emits UI.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

@Composable
private fun RefreshIcon() {
    // The content description gives screen readers a label for this icon-only control, and the
    // tint recolours the drawable with the theme blue.
    Icon(
        painter = painterResource(R.drawable.refresh_icon),
        contentDescription = stringResource(R.string.device_refresh),
        modifier = Modifier.size(24.dp),
        tint = LookCamComposeColors.themeBlue
    )
}

@Composable
private fun AddDeviceLanLoadingPreview() {
    AddDeviceLanLoading()
}

@Composable
private fun EmptyDeviceState() {
    // A null description marks the image as decorative, since the caption below carries the
    // meaning.
    Image(
        painter = painterResource(R.mipmap.ic_state_device_empty),
        contentDescription = null,
        modifier = Modifier.size(96.dp)
    )
    // There is no wrapping container, so the image and caption are placed by whatever layout calls
    // this function.
    Text(
        text = stringResource(R.string.global_no_device),
        modifier = Modifier.padding(top = 12.dp),
        color = LookCamComposeColors.textSecondary,
        fontSize = 14.sp
    )
}

@Composable
private fun AddDeviceLanScreenPreview() {
    // The sample list has two items with only the second already added, so the preview shows both
    // row states. The callbacks do nothing.
    AddDeviceLanScreen(
        state = AddDeviceLanUiState(
            items = listOf(
                AddDeviceLanItemUi(deviceId = "B000580WCNFF", isAdded = false),
                AddDeviceLanItemUi(deviceId = "B000581WCNFF", isAdded = true)
            ),
            false
        ),
        onNavigateUp = {},
        onRefresh = {},
        onDeviceClick = {}
    )
}
