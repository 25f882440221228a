/*
 * Holds the stateless composable pieces of the add-device screen: button label texts, a close icon
 * for a sheet, a hint card explaining the 4G QR codes, and a sample-filled preview of the whole
 * form. Each piece reads its text or image through stringResource or painterResource, so it can
 * only be called from inside a composition. Callers place these pieces inside their own buttons,
 * sheets or cards. Nothing here holds state or needs calls in a set order.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * A singleton object with no fields, so the same functions are shared by every caller.
 */
internal object AddDeviceScreenComposableSingletons {

    @Composable
    fun AddDeviceLanSearchButtonText() {
        // With a 16.sp line height and at most two lines, the label stays within about 32.sp of
        // height. Longer translations end in an ellipsis instead of making the button taller.
        Text(
            stringResource(R.string.add_dev_lan_search),
            color = LookCamComposeColors.themeBlue,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }

    /**
     * Uses the same styling as the LAN search label, so the two buttons only match if both are
     * changed together.
     */
    @Composable
    fun AddDeviceScanButtonText() {
        Text(
            stringResource(R.string.add_dev_scan),
            color = LookCamComposeColors.themeBlue,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }

    @Composable
    fun AddDeviceConfirmButtonText() {
        // The color is fixed to white. The cancel label below sets no color, so Material3 Text
        // takes it from the surrounding content color.
        Text(
            stringResource(R.string.global_add),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    @Composable
    fun AddDeviceCancelButtonText() {
        Text(
            stringResource(R.string.global_cancel),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    @Composable
    fun AddDeviceSheetTrailingClose() {
        // The contentDescription is null, so accessibility services do not announce this icon by
        // itself.
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = LookCamComposeColors.textSecondary,
        )
    }

    // Card body explaining the 4G QR codes, with the UID and IMEI sample images side by side.
    @Composable
    fun AddDevice4GQrHintCardContent() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.add_dev_4g_qr_hint),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
            // Each sample gets weight 1f, so the two samples split equally the width left after
            // the 12.dp gap. Modifier.weight exists only in RowScope, which is why it is built
            // inside this Row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AddDeviceQrSample(
                    stringResource(R.string.add_dev_4g_qr_uid_title),
                    R.drawable.add_device_4g_qr_uid_sample,
                    1.2407408f,
                    Modifier.weight(1f),
                )
                AddDeviceQrSample(
                    stringResource(R.string.add_dev_4g_qr_imei_title),
                    R.drawable.add_device_4g_qr_imei_sample,
                    0.9951923f,
                    Modifier.weight(1f),
                )
            }
        }
    }

    @Composable
    fun AddDeviceFormPreview() {
        // Fills the state with fixed sample values. The eight empty lambdas fill the screen's
        // callback parameters, so nothing in the preview reacts to input.
        AddDeviceScreen(
            AddDeviceUiState(alias = "Front Door", deviceId = "123456789012", password = "123456"),
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}
