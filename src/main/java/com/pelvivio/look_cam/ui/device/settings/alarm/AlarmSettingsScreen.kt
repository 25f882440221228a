/*
 * Renders the alarm settings screen as a stateless Compose UI. Every shown value is read from an
 * AlarmSettingsUiState, and every user action is passed back through a callback, so the caller
 * owns all changes, the time pickers and saving. AlarmSettingsScreen draws a top bar and then
 * picks one body: a loading spinner, an error message with a retry button, or the settings form.
 * The form shows or hides its schedule, warning tone, push and interval parts according to the
 * state's show flags. It also turns the sensitivity index into a label and ties the save button's
 * enabled state to the loading, submitting and error flags.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamPrimaryActionButton
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsDivider
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsValueRow
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import kotlin.comparisons.maxOf

/**
 * Root of the screen. It keeps no state of its own, so a flipped switch or typed digit only shows
 * once the caller supplies a new state with the changed value. The caller must recompose with each
 * new AlarmSettingsUiState for the screen to move between loading, error and form.
 */
@Composable
fun AlarmSettingsScreen(
    state: AlarmSettingsUiState,
    onNavigateUp: () -> Unit,
    onTimeEnabledChanged: (Boolean) -> Unit,
    onAudioEnabledChanged: (Boolean) -> Unit,
    onPushEnabledChanged: (Boolean) -> Unit,
    onOsdEnabledChanged: (Boolean) -> Unit,
    onIntervalSecondsChanged: (String) -> Unit,
    onSensitivityClick: () -> Unit,
    onStartTimeClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onStartTime2Click: () -> Unit,
    onEndTime2Click: () -> Unit,
    onSaveClick: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both insets are turned into padding values so that only their bottom edges can be compared
    // below.
    val systemBarsPadding = WindowInsets.navigationBars.asPaddingValues()
    val systemGesturesPadding = WindowInsets.systemGestures.asPaddingValues()
    // Keep the content above whichever is taller: the navigation bar or the gesture area.
    val bottomInset = maxOf(
        systemBarsPadding.calculateBottomPadding(),
        systemGesturesPadding.calculateBottomPadding(),
    )

    // The background is applied before the bottom padding, so the background colour also fills the
    // inset strip while the content stays above it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = bottomInset)
            .imePadding(),
    ) {
        // The top bar sits outside the body Box, so it stays fixed and visible in the loading,
        // error and form states alike, and it never scrolls with the form.
        Column(modifier = Modifier.fillMaxWidth()) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onNavigateUp = onNavigateUp,
                contentColor = LookCamComposeColors.themeBlue,
            )
        }
        // The when checks isLoading first, so if isLoading and isError are both true only the
        // spinner is shown. The form appears only when both flags are false.
        Box(modifier = Modifier.fillMaxSize()) {
            when {
                state.isLoading -> AlarmSettingsLoading()
                // A null errorMessage becomes an empty string here. AlarmSettingsError then swaps
                // it for the generic load-failed text.
                state.isError -> AlarmSettingsError(state.errorMessage?.asStringResource().orEmpty(), onRetryClick)
                else -> AlarmSettingsForm(
                    state = state,
                    onTimeEnabledChanged = onTimeEnabledChanged,
                    onAudioEnabledChanged = onAudioEnabledChanged,
                    onPushEnabledChanged = onPushEnabledChanged,
                    onOsdEnabledChanged = onOsdEnabledChanged,
                    onIntervalSecondsChanged = onIntervalSecondsChanged,
                    onSensitivityClick = onSensitivityClick,
                    onStartTimeClick = onStartTimeClick,
                    onEndTimeClick = onEndTimeClick,
                    onStartTime2Click = onStartTime2Click,
                    onEndTime2Click = onEndTime2Click,
                    onSaveClick = onSaveClick,
                )
            }
        }
    }
}

/**
 * Lays out up to three cards and a save button: the optional schedule card, the switches card, the
 * sensitivity card, then save. Each callback is passed straight through without changing its
 * value, except the interval text, which is filtered first.
 */
@Composable
private fun AlarmSettingsForm(
    state: AlarmSettingsUiState,
    onTimeEnabledChanged: (Boolean) -> Unit,
    onAudioEnabledChanged: (Boolean) -> Unit,
    onPushEnabledChanged: (Boolean) -> Unit,
    onOsdEnabledChanged: (Boolean) -> Unit,
    onIntervalSecondsChanged: (String) -> Unit,
    onSensitivityClick: () -> Unit,
    onStartTimeClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onStartTime2Click: () -> Unit,
    onEndTime2Click: () -> Unit,
    onSaveClick: () -> Unit,
) {
    // Padding comes after verticalScroll, so the 16dp margin belongs to the scrolled content and
    // scrolls with it rather than shrinking the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // The card and its trailing 16dp spacer sit in the same if, so hiding the schedule leaves
        // no empty gap above the next card.
        if (state.showScheduleSection) {
            LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    SettingSwitchRow(
                        text = stringResource(id = R.string.dev_setting_alarm_time),
                        checked = state.timeEnabled,
                        onCheckedChange = onTimeEnabledChanged,
                    )
                    // The time rows only render while timeEnabled is true. Switching it off hides
                    // them, but this code leaves startTime and endTime in the state unchanged.
                    if (state.timeEnabled) {
                        LookCamSettingsDivider(modifier = Modifier.padding(vertical = 8.dp))
                        TimeRows(
                            startLabel = stringResource(id = R.string.dev_setting_alarm_time_begin),
                            startValue = state.startTime,
                            onStartClick = onStartTimeClick,
                            endLabel = stringResource(id = R.string.dev_setting_alarm_time_end),
                            endValue = state.endTime,
                            onEndClick = onEndTimeClick,
                        )
                        // A second schedule range is only offered when flag is 1.
                        if (state.flag == 1) {
                            LookCamSettingsDivider(modifier = Modifier.padding(vertical = 8.dp))
                            // The second range has no labels of its own: it reuses the first
                            // range's begin and end strings with " 2" appended.
                            TimeRows(
                                startLabel = stringResource(id = R.string.dev_setting_alarm_time_begin) + " 2",
                                startValue = state.twoTime,
                                onStartClick = onStartTime2Click,
                                endLabel = stringResource(id = R.string.dev_setting_alarm_time_end) + " 2",
                                endValue = state.twoEnd,
                                onEndClick = onEndTime2Click,
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Each optional switch brings its own divider below it. When one is hidden, its
                // divider goes too, and the OSD switch, which is always shown, never ends up with
                // a divider under it.
                if (state.showWarningTone) {
                    SettingSwitchRow(
                        text = stringResource(id = R.string.dev_setting_alarm_auto),
                        checked = state.audioEnabled,
                        onCheckedChange = onAudioEnabledChanged,
                    )
                    LookCamSettingsDivider(modifier = Modifier.padding(vertical = 4.dp))
                }

                if (state.showPushNotifications) {
                    SettingSwitchRow(
                        text = stringResource(id = R.string.dev_setting_alarm_push),
                        checked = state.pushEnabled,
                        onCheckedChange = onPushEnabledChanged,
                    )
                    LookCamSettingsDivider(modifier = Modifier.padding(vertical = 4.dp))
                }

                SettingSwitchRow(
                    text = stringResource(id = R.string.dev_setting_alarm_osd),
                    checked = state.osdEnabled,
                    onCheckedChange = onOsdEnabledChanged,
                )

                // When shown, the interval field sits directly under the OSD switch, inside the
                // same card.
                if (state.showIntervalSeconds) {
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = state.intervalSeconds,
                        onValueChange = { value -> onIntervalSecondsChanged(value.filter(Char::isDigit)) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(id = R.string.dev_setting_alarm_interval)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = LookCamComposeColors.themeBlue,
                            unfocusedBorderColor = LookCamComposeColors.divider,
                        ),
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            // The row shows the label for the current sensitivity index. Tapping it only calls
            // onSensitivityClick, which leaves choosing a new value to the caller.
            SensitivityRow(
                value = sensitivityLabel(state.sensitivity),
                onClick = onSensitivityClick,
            )
        }

        Spacer(modifier = Modifier.height(32.dp))
        // Enabled only under isSaveEnabled's rule. Within the form, isLoading and isError are
        // already false, so here only isSubmitting can disable the button.
        LookCamPrimaryActionButton(
            text = stringResource(id = R.string.device_save),
            enabled = isSaveEnabled(state),
            onClick = onSaveClick,
        )
    }
}

/**
 * One labelled switch row with a fixed 48dp height. The label's weight(1f) takes all the width the
 * switch leaves, which pushes the switch to the end of the row.
 */
@Composable
private fun SettingSwitchRow(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = LookCamComposeColors.textPrimary,
            fontSize = 14.sp,
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = LookCamComposeColors.themeBlue,
            ),
        )
    }
}

/**
 * A begin row and an end row with a divider between them, on the surface colour. Each row has its
 * own click callback, so the first and second ranges can open different pickers.
 */
@Composable
private fun TimeRows(
    startLabel: String,
    startValue: String,
    onStartClick: () -> Unit,
    endLabel: String,
    endValue: String,
    onEndClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(LookCamComposeColors.surface),
    ) {
        ValueRow(startLabel, startValue, onStartClick)
        LookCamSettingsDivider()
        ValueRow(endLabel, endValue, onEndClick)
    }
}

/**
 * Wraps LookCamSettingsValueRow without setting showChevron, unlike SensitivityRow.
 */
@Composable
private fun ValueRow(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    LookCamSettingsValueRow(label = label, value = value, onClick = onClick)
}

/**
 * The sensitivity row is the one value row here that passes showChevron = true.
 */
@Composable
private fun SensitivityRow(
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LookCamSettingsValueRow(
        label = stringResource(id = R.string.dev_setting_alarm_level),
        value = value,
        onClick = onClick,
        modifier = modifier,
        showChevron = true,
    )
}

/**
 * Maps the sensitivity index to one of four labels by list position: 0 is the close label, 1 low,
 * 2 medium and 3 high. An index outside 0..3, such as -1 or 4, gives an empty string, so the row
 * shows no value. It must be composable because stringResource only works inside composition.
 */
@Composable
private fun sensitivityLabel(sensitivity: Int): String {
    val values = listOf(
        stringResource(id = R.string.dev_setting_alarm_level_close),
        stringResource(id = R.string.dev_setting_alarm_level_low),
        stringResource(id = R.string.dev_setting_alarm_level_medium),
        stringResource(id = R.string.dev_setting_alarm_level_high),
    )
    // getOrElse returns the default instead of throwing on an out-of-range index. For example,
    // sensitivity = 5 returns "".
    return values.getOrElse(sensitivity) { "" }
}

@Composable
private fun AlarmSettingsLoading() {
    // A spinner with a loading caption, centred in the body area below the top bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(
                text = stringResource(id = com.pelvivio.look_cam.base.R.string.base_loading),
                modifier = Modifier.padding(top = 12.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun AlarmSettingsError(
    message: String,
    onRetryClick: () -> Unit,
) {
    // The message and retry button are centred in the body area. Retry just calls onRetryClick;
    // any reload and the switch back to loading are left to the caller.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // ifBlank treats whitespace-only text the same as empty, so a message such as "  "
            // also falls back to the generic load-failed text.
            Text(
                text = message.ifBlank { stringResource(id = com.pelvivio.look_cam.base.R.string.base_error_load_failed) },
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
            // Retry is always enabled, so it can be tapped again while the caller is still working
            // on an earlier retry.
            LookCamPrimaryActionButton(
                text = stringResource(id = com.pelvivio.look_cam.base.R.string.base_retry),
                enabled = true,
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/**
 * Save is enabled only when the state is neither loading, submitting nor in error.
 */
private fun isSaveEnabled(state: AlarmSettingsUiState): Boolean =
    !state.isLoading && !state.isSubmitting && !state.isError

/**
 * The preview shows the form with every section turned on and sensitivity 1, which displays the
 * low label. Its callbacks do nothing, so switches and the interval field do not react to input in
 * the preview.
 */
@Preview(name = "Alarm Settings", showBackground = true)
@Composable
private fun AlarmSettingsScreenPreview() {
    LookCamComposeTheme {
        AlarmSettingsScreen(
            state = AlarmSettingsUiState(
                showScheduleSection = true,
                showWarningTone = true,
                showPushNotifications = true,
                showIntervalSeconds = true,
                timeEnabled = true,
                startTime = "22:00:00",
                endTime = "07:00:00",
                audioEnabled = false,
                pushEnabled = false,
                osdEnabled = true,
                sensitivity = 1,
                intervalSeconds = "3",
            ),
            onNavigateUp = {},
            onTimeEnabledChanged = {},
            onAudioEnabledChanged = {},
            onPushEnabledChanged = {},
            onOsdEnabledChanged = {},
            onIntervalSecondsChanged = {},
            onSensitivityClick = {},
            onStartTimeClick = {},
            onEndTimeClick = {},
            onStartTime2Click = {},
            onEndTime2Click = {},
            onSaveClick = {},
            onRetryClick = {},
        )
    }
}
