/*
 * Renders the device password change screen as a stateless Compose UI driven only by a
 * DevicePasswordUiState and a set of callbacks. The top bar is always shown, and below it exactly
 * one body is chosen: a loading spinner, an error message with a retry button, or a scrolling form
 * with three password fields and a save button. Every keystroke and button press is passed up
 * through a callback, and the fields show only the values held in the state. The only local state
 * is a show/hide flag for each field. Saving is gated by isSaveEnabled, which both the save button
 * and the Done key on the last field check.
 */
package com.pelvivio.look_cam.ui.device.settings.password

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.layout.imePadding
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.ui.compose.component.LookCamPrimaryActionButton
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Because each field displays the value from state, callers must write the text they receive in
 * onOldPasswordChanged, onNewPasswordChanged and onConfirmPasswordChanged back into the state, or
 * typed characters never appear.
 */
@Composable
fun DevicePasswordScreen(
    state: DevicePasswordUiState,
    onNavigateUp: () -> Unit,
    onOldPasswordChanged: (String) -> Unit,
    onNewPasswordChanged: (String) -> Unit,
    onConfirmPasswordChanged: (String) -> Unit,
    onSubmitClick: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keep content above whichever is taller: the navigation bar or the gesture area.
    val bottomPadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )
    // The inset padding is applied first, and imePadding then raises the content above the soft
    // keyboard while it is open, so the save button can stay reachable.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = bottomPadding)
            .imePadding()
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onNavigateUp = onNavigateUp,
                showNavigationIcon = true,
                navigationIconColor = LookCamComposeColors.themeBlue,
            )
        }
        Box(modifier = Modifier.fillMaxSize()) {
            // The branches are checked in order, so when isLoading and isError are both true the
            // spinner wins. The form is shown only when both flags are false, and isSubmitting
            // does not hide it.
            when {
                state.isLoading -> {
                    DevicePasswordLoading()
                }

                state.isError -> {
                    DevicePasswordError(
                        message = state.errorMessage?.asStringResource().orEmpty(),
                        onRetryClick = onRetryClick,
                    )
                }

                else -> {
                    // Field errors are resolved to strings here, so the form only receives plain
                    // strings, where null means that field has no error.
                    DevicePasswordForm(
                        state = state,
                        oldPasswordError = state.oldPasswordError?.asStringResource(),
                        newPasswordError = state.newPasswordError?.asStringResource(),
                        confirmPasswordError = state.confirmPasswordError?.asStringResource(),
                        onOldPasswordChanged = onOldPasswordChanged,
                        onNewPasswordChanged = onNewPasswordChanged,
                        onConfirmPasswordChanged = onConfirmPasswordChanged,
                        onSubmitClick = onSubmitClick,
                    )
                }
            }
        }
    }
}

@Composable
private fun DevicePasswordForm(
    state: DevicePasswordUiState,
    oldPasswordError: String?,
    newPasswordError: String?,
    confirmPasswordError: String?,
    onOldPasswordChanged: (String) -> Unit,
    onNewPasswordChanged: (String) -> Unit,
    onConfirmPasswordChanged: (String) -> Unit,
    onSubmitClick: () -> Unit,
) {
    // The value is read once per composition, and the onDone lambda below captures it. For
    // example, while isSubmitting is true, pressing Done does nothing, exactly as the disabled
    // save button does.
    val saveEnabled = state.isSaveEnabled
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The first two fields use ImeAction.Next so the keyboard offers to move on. Only
                // the confirm field carries a Done action that can submit.
                PasswordField(
                    value = state.oldPassword,
                    onValueChange = onOldPasswordChanged,
                    label = stringResource(R.string.dev_setting_acc_pwd_old_hint),
                    errorText = oldPasswordError,
                    imeAction = ImeAction.Next,
                )
                Spacer(modifier = Modifier.height(16.dp))
                PasswordField(
                    value = state.newPassword,
                    onValueChange = onNewPasswordChanged,
                    label = stringResource(R.string.dev_setting_acc_pwd_new_hint),
                    errorText = newPasswordError,
                    imeAction = ImeAction.Next,
                )
                Spacer(modifier = Modifier.height(16.dp))
                PasswordField(
                    value = state.confirmPassword,
                    onValueChange = onConfirmPasswordChanged,
                    label = stringResource(R.string.dev_setting_acc_pwd_confirm_hint),
                    errorText = confirmPasswordError,
                    imeAction = ImeAction.Done,
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (saveEnabled) {
                                onSubmitClick()
                            }
                        },
                    ),
                )
            }
        }
        Spacer(modifier = Modifier.height(32.dp))
        // The button and the Done action share the saveEnabled rule, so both ways to submit agree.
        LookCamPrimaryActionButton(
            text = stringResource(R.string.device_save),
            enabled = saveEnabled,
            onClick = onSubmitClick,
        )
    }
}

@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    errorText: String?,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Each PasswordField keeps its own flag, starting hidden. rememberSaveable keeps it across
    // configuration changes such as rotation.
    var visible by rememberSaveable { mutableStateOf(false) }
    // Blank text counts as no error. For example, " " gives isError false and no supporting line,
    // while "Too short" turns the field red and shows the message below it.
    val isError = !errorText.isNullOrBlank()
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        trailingIcon = {
            PasswordVisibilityToggle(
                visible = visible,
                onToggle = { visible = !visible },
            )
        },
        supportingText = if (isError) {
            { Text(errorText.orEmpty()) }
        } else {
            null
        },
        isError = isError,
        visualTransformation = if (visible) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = imeAction,
        ),
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = LookCamComposeColors.themeBlue,
            unfocusedBorderColor = LookCamComposeColors.divider,
        ),
        modifier = modifier.fillMaxWidth(),
    )
}

@Composable
private fun PasswordVisibilityToggle(
    visible: Boolean,
    onToggle: () -> Unit,
) {
    // The label names the action the tap will take: "hide" while the password is shown and "show"
    // while it is masked.
    TextButton(onClick = onToggle) {
        Text(
            text = if (visible) {
                stringResource(R.string.password_toggle_hide)
            } else {
                stringResource(R.string.password_toggle_show)
            },
            color = LookCamComposeColors.themeBlue,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun DevicePasswordLoading() {
    // Fills the body area and centres the spinner with its caption, and offers no way to cancel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(
                text = stringResource(BaseR.string.base_loading),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

@Composable
private fun DevicePasswordError(
    message: String,
    onRetryClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = message.ifBlank { stringResource(BaseR.string.base_error_load_failed) },
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
            LookCamPrimaryActionButton(
                text = stringResource(BaseR.string.base_retry),
                enabled = true,
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/**
 * True only when the state is not loading, not submitting and not in error. The form is composed
 * only when isLoading and isError are both false, so inside the form this reduces to
 * !isSubmitting. Field contents are not checked, so empty fields still leave save enabled.
 */
private val DevicePasswordUiState.isSaveEnabled: Boolean
    get() = !isLoading && !isSubmitting && !isError

@Preview(showBackground = true)
@Composable
private fun DevicePasswordScreenPreview() {
    LookCamComposeTheme {
    }
}
