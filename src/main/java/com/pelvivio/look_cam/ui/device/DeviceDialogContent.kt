/*
 * Two stateless bodies for device dialogs, each a small Compose layout. The password-prompt option
 * holds no checkbox state: the caller passes checked and receives each change through
 * onCheckedChange. The QR body draws a caller-supplied Bitmap under the device name, with the
 * labelled device id below it.
 */
package com.pelvivio.look_cam.ui.device

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/** Checkbox under the default-password prompt: do not ask again for this camera. */
@Composable
internal fun DefaultPasswordPromptOptionContent(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The Row centres the checkbox and its text vertically.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the checkbox handles taps; tapping the text beside it does not toggle the option.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(
            stringResource(R.string.device_default_password_prompt_suppress),
            color = LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
        )
    }
}

/** Body of the device QR dialog: name, QR image and the device id under it. */
@Composable
internal fun DeviceQrDialogContent(
    deviceName: String,
    deviceId: String,
    qrBitmap: Bitmap,
) {
    // spacedBy puts 12 dp between the name, the QR image and the id line.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(deviceName, color = LookCamComposeColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The bitmap is shown at a fixed 200 dp square, and the device id serves as its content
        // description for accessibility services.
        Image(bitmap = qrBitmap.asImageBitmap(), contentDescription = deviceId, modifier = Modifier.size(200.dp))
        // The line is the localised label, a colon and a space, then the device id.
        Text(
            stringResource(R.string.device_qr_dialog_id_label) + ": " + deviceId,
            color = LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
        )
    }
}
