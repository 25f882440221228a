/*
 * Shows the edit screen for one saved camera from a DeviceDetailUiState and holds no state of its
 * own. The body shows one of three views in a fixed order of checks: a spinner while loading, then
 * an error with retry, then the editable form. Each edit and button press goes out through a
 * callback, so loading, validation and saving belong to the caller. DetailField draws the id and
 * password fields and ties the red outline and its message to one nullable error.
 */
package com.pelvivio.look_cam.ui.device.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/** Edit form of one saved camera: name, device id and password, with load error and retry. */
@Composable
internal fun DeviceDetailScreen(
    uiState: DeviceDetailUiState,
    onNavigateUp: () -> Unit,
    onAliasChanged: (String) -> Unit,
    onDeviceIdChanged: (String) -> Unit,
    onPasswordChanged: (String) -> Unit,
    onSaveClick: () -> Unit,
    onRetryLoad: () -> Unit,
) {
    // The top bar is drawn in all three states, so the user can always navigate up, even while
    // loading or after an error.
    Column(Modifier.fillMaxSize().background(LookCamComposeColors.background)) {
        LookCamTopBar(title = uiState.title.asStringResource(), onNavigateUp = onNavigateUp)
        // isLoading is checked before isError, so a state with both flags set shows the spinner;
        // the form appears only when neither flag is set.
        when {
            uiState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LookCamComposeColors.themeBlue)
            }
            uiState.isError -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The message is optional; when errorMessage is null, only the retry button is
                // shown.
                uiState.errorMessage?.let { Text(it.asStringResource(), color = LookCamComposeColors.error) }
                // Retry only reports through onRetryLoad; the screen leaves clearing the error and
                // loading again to the caller.
                Button(onClick = onRetryLoad, content = ComposableSingletonsDeviceDetailScreen.retryButtonLambda)
            }
            else -> Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The trailing button clears the name by sending an empty string through
                // onAliasChanged, rather than changing uiState.
                OutlinedTextField(
                    value = uiState.alias,
                    onValueChange = onAliasChanged,
                    label = { Text(stringResource(R.string.device_alias_hint)) },
                    trailingIcon = {
                        IconButton(onClick = { onAliasChanged("") }) { ComposableSingletonsDeviceDetailScreen.closeIconLambda() }
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A null error means valid; a non-null UiText is shown under the field and turns
                // its outline red.
                DetailField(uiState.deviceId, onDeviceIdChanged, stringResource(R.string.device_add_id_hint), uiState.deviceIdError)
                DetailField(uiState.password, onPasswordChanged, stringResource(R.string.dev_setting_acc_pwd), uiState.passwordError)
                // Save is disabled while uiState.isSaving is true, so repeated taps cannot start
                // overlapping saves.
                Button(
                    onClick = onSaveClick,
                    enabled = !uiState.isSaving,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsDeviceDetailScreen.saveButtonLambda,
                )
            }
        }
    }
}

@Composable
private fun DetailField(value: String, onValueChange: (String) -> Unit, label: String, error: UiText?) {
    // isError and supportingText both come from error, so the outline and the message appear and
    // disappear together.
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
