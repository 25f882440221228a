/*
 * Renders the add-device form without holding any state of its own: every shown value comes from
 * AddDeviceUiState, and every edit or click goes out through a callback, so the caller owns state
 * and validation. The name field clears itself through the same callback that receives typed text.
 * AddDeviceField draws the device id and password fields and turns a non-null UiText error into a
 * red outline with supporting text. Button labels and the 4G hint content come from
 * AddDeviceScreenComposableSingletons. AddDeviceQrSample lays out one sample image above its
 * caption.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * Add-device form: name, device id and password, with LAN search and QR scan to fill the id. In
 * 4G mode a card shows which QR codes on the device can be scanned.
 */
@Composable
fun AddDeviceScreen(
    state: AddDeviceUiState,
    onBack: () -> Unit,
    onAliasChange: (String) -> Unit,
    onDeviceNoChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onOpenWifi: () -> Unit,
    onScanClick: () -> Unit,
    onSubmit: () -> Unit,
    onClose: () -> Unit,
) {
    // The top bar sits outside the scrolling column, so it stays in place while a long form
    // scrolls under it.
    Column(Modifier.fillMaxSize().background(LookCamComposeColors.background)) {
        LookCamTopBar(title = state.title.asStringResource(), onNavigateUp = onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The trailing button clears the alias by sending an empty string through
            // onAliasChange; the screen never changes state.alias itself.
            OutlinedTextField(
                value = state.alias,
                onValueChange = onAliasChange,
                label = { Text(stringResource(R.string.device_alias_hint)) },
                trailingIcon = {
                    IconButton(onClick = { onAliasChange("") }) {
                        AddDeviceScreenComposableSingletons.AddDeviceSheetTrailingClose()
                    }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // A null error means the field is valid and shows no message; any UiText marks the
            // field red and shows the text under it.
            AddDeviceField(state.deviceId, onDeviceNoChange, stringResource(R.string.device_add_id_hint), state.deviceIdError)
            AddDeviceField(state.password, onPasswordChange, stringResource(R.string.dev_setting_acc_pwd), state.passwordError)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onOpenWifi, modifier = Modifier.weight(1f)) {
                    AddDeviceScreenComposableSingletons.AddDeviceLanSearchButtonText()
                }
                OutlinedButton(onClick = onScanClick, modifier = Modifier.weight(1f)) {
                    AddDeviceScreenComposableSingletons.AddDeviceScanButtonText()
                }
            }
            // The QR hint card shows only in 4G entry mode; in any other mode the scan button is
            // followed directly by the submit button.
            if (state.entryMode == AddDeviceEntryMode.FourG) {
                Card(Modifier.fillMaxWidth()) {
                    AddDeviceScreenComposableSingletons.AddDevice4GQrHintCardContent()
                }
            }
            // Submit stays disabled while state.isSubmitting is true, so a second tap cannot send
            // another request while one is running.
            Button(onClick = onSubmit, enabled = !state.isSubmitting, modifier = Modifier.fillMaxWidth()) {
                AddDeviceScreenComposableSingletons.AddDeviceConfirmButtonText()
            }
            // Cancel reports through onClose, separately from the top bar's onBack, so the caller
            // can treat the two exits differently.
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                AddDeviceScreenComposableSingletons.AddDeviceCancelButtonText()
            }
        }
    }
}

@Composable
private fun AddDeviceField(value: String, onValueChange: (String) -> Unit, label: String, error: UiText?) {
    // Both isError and supportingText come from the same error value, so the red outline and the
    // message always appear together; with null there is no supporting text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it.asStringResource()) } },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** One sample QR image with its title under it; the image keeps its width-to-height ratio. */
@Composable
internal fun AddDeviceQrSample(
    title: String,
    @DrawableRes imageRes: Int,
    aspectRatio: Float,
    modifier: Modifier = Modifier,
) {
    // The image uses the title as its content description, so a screen reader hears the same text
    // that is shown as the caption.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // With full width and a fixed ratio, height is width divided by the ratio. For example,
        // 300 dp wide at 1.5 gives 200 dp tall. Fit then scales the drawable to lie wholly inside
        // that box. Compose's aspectRatio rejects a ratio that is not above zero.
        Image(
            painter = painterResource(imageRes),
            contentDescription = title,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio),
        )
        // The caption is small and uses the secondary text colour, so it reads as a label for the
        // image above it.
        Text(title, color = LookCamComposeColors.textSecondary, fontSize = 12.sp)
    }
}
