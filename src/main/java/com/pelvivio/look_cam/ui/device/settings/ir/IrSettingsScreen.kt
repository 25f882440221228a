/*
 * Renders the infrared settings page for a device from one IrSettingsUiState plus a set of
 * callbacks, and keeps no state of its own beyond the form's scroll position. IrSettingsScreen
 * draws a top bar and then shows exactly one body: a loading spinner, an error panel with a retry
 * button, or the settings form. It checks these in that order. The form reads control to choose
 * manual (0) or timer (1) mode, shows the first time range only in timer mode, and shows the
 * second range only when flag is also 1. Every tap is passed up unchanged to the caller, which is
 * expected to produce a new state.
 */
package com.pelvivio.look_cam.ui.device.settings.ir

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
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

/**
 * 红外设置页。
 *
 * @param state 页面状态。
 * @param onNavigateUp 返回页面。
 * @param onManualClick 切换手动模式。
 * @param onTimerClick 切换定时模式。
 * @param onStartTimeClick 第一时间段开始时间。
 * @param onEndTimeClick 第一时间段结束时间。
 * @param onStartTime2Click 第二时间段开始时间。
 * @param onEndTime2Click 第二时间段结束时间。
 * @param onSaveClick 保存。
 * @param onRetryClick 重试加载。
 */
@Composable
fun IrSettingsScreen(
    state: IrSettingsUiState,
    onNavigateUp: () -> Unit,
    onManualClick: () -> Unit,
    onTimerClick: () -> Unit,
    onStartTimeClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onStartTime2Click: () -> Unit,
    onEndTime2Click: () -> Unit,
    onSaveClick: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Bottom padding is the larger of the navigation-bar inset and the system-gesture inset, so
    // content clears whichever is taller. For example, a 48dp navigation bar and a 32dp gesture
    // area give 48dp.
    val systemInsets = WindowInsets.navigationBars
        .asPaddingValues()
        .calculateBottomPadding()
    val gestureInsets = WindowInsets.systemGestures
        .asPaddingValues()
        .calculateBottomPadding()
    val extraBottomPadding = maxOf(systemInsets, gestureInsets)

    // The root column fills the screen and pads its bottom by that inset. imePadding then keeps
    // the content above the on-screen keyboard when it is open.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = extraBottomPadding)
            .imePadding(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The title is held in state as a resource-backed value and resolved to text here via
            // asStringResource.
            LookCamTopBar(
                title = state.title.asStringResource(),
                onNavigateUp = onNavigateUp,
                containerColor = LookCamComposeColors.themeBlue,
            )
        }

        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branch order matters. A state with both isLoading and isError set shows the spinner,
            // and the form appears only when neither flag is set.
            when {
                state.isLoading -> IrSettingsLoading()
                // A null errorMessage becomes an empty string through orEmpty. IrSettingsError
                // then swaps any blank message for the generic load-failed text.
                state.isError -> IrSettingsError(
                    message = state.errorMessage?.asStringResource().orEmpty(),
                    onRetryClick = onRetryClick,
                )

                else -> IrSettingsForm(
                    state = state,
                    onManualClick = onManualClick,
                    onTimerClick = onTimerClick,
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
 * Lays out the mode card, the optional time-range card and the save button in one vertically
 * scrolling column with 16dp padding.
 */
@Composable
private fun IrSettingsForm(
    state: IrSettingsUiState,
    onManualClick: () -> Unit,
    onTimerClick: () -> Unit,
    onStartTimeClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onStartTime2Click: () -> Unit,
    onEndTime2Click: () -> Unit,
    onSaveClick: () -> Unit,
) {
    // control：0 手动，1 定时
    val isTimerMode = state.control == 1
    // Both conditions are needed for the second range. With control=1 and flag=0, as in the
    // preview, only the first range shows. With control=0 and flag=1, no time rows show at all.
    val showSecondRange = isTimerMode && state.flag == 1

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The heading names the current mode, but any control value other than 1 falls to
                // the manual label.
                Text(
                    text = stringResource(
                        if (isTimerMode) R.string.dev_setting_ir_mode_timer else R.string.dev_setting_ir_mode_manual,
                    ),
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Selection is derived separately from control==0 and control==1. A control value
                // outside both leaves neither button highlighted while the heading still reads
                // manual.
                IrModeToggle(
                    manualSelected = state.control == 0,
                    timerSelected = state.control == 1,
                    onManualClick = onManualClick,
                    onTimerClick = onTimerClick,
                )
            }
        }

        // In manual mode the whole time card is left out of the layout, not merely disabled. Its
        // values stay in state but are not shown.
        if (isTimerMode) {
            Spacer(modifier = Modifier.height(16.dp))
            LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    TimeRows(
                        startLabel = stringResource(R.string.dev_setting_ir_start_time),
                        startValue = state.startTime,
                        onStartClick = onStartTimeClick,
                        endLabel = stringResource(R.string.dev_setting_ir_end_time),
                        endValue = state.endTime,
                        onEndClick = onEndTimeClick,
                    )
                    if (showSecondRange) {
                        LookCamSettingsDivider(
                            modifier = Modifier.padding(vertical = 12.dp),
                        )
                        // The second pair reuses the first range's labels with " 2" appended, and
                        // it reads its values from twoTime and twoEnd.
                        TimeRows(
                            startLabel = stringResource(R.string.dev_setting_ir_start_time) + " 2",
                            startValue = state.twoTime,
                            onStartClick = onStartTime2Click,
                            endLabel = stringResource(R.string.dev_setting_ir_end_time) + " 2",
                            endValue = state.twoEnd,
                            onEndClick = onEndTime2Click,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(32.dp))
        // Because the form is only shown when the state is not loading and not in error, in
        // practice isSubmitting is what disables this button here.
        LookCamPrimaryActionButton(
            text = stringResource(R.string.device_save),
            enabled = isSaveEnabled(state),
            onClick = onSaveClick,
        )
    }
}

/**
 * Each button takes weight(1f), so the two share the row width equally with an 8dp gap. Their
 * selected flags are independent, so both can be on or both off.
 */
@Composable
private fun IrModeToggle(
    manualSelected: Boolean,
    timerSelected: Boolean,
    onManualClick: () -> Unit,
    onTimerClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ToggleButton(
            text = stringResource(R.string.dev_setting_ir_mode_manual),
            selected = manualSelected,
            onClick = onManualClick,
            modifier = Modifier.weight(1f),
        )
        ToggleButton(
            text = stringResource(R.string.dev_setting_ir_mode_timer),
            selected = timerSelected,
            onClick = onTimerClick,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun ToggleButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A selected option is drawn as a filled themeBlue Button with white text, and an unselected
    // one as an OutlinedButton. Both keep onClick, so tapping the already-selected mode still
    // fires its callback.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LookCamComposeColors.themeBlue,
                contentColor = Color.White,
            ),
        ) {
            Text(
                text = text,
                fontSize = 14.sp,
            )
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = LookCamComposeColors.textPrimary,
            ),
        ) {
            Text(
                text = text,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Stacks a start row and an end row with a divider between them on the surface colour. Values are
 * shown exactly as the strings given, with no parsing or check that the start comes before the
 * end.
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
        TimeRow(
            label = startLabel,
            value = startValue,
            onClick = onStartClick,
        )
        LookCamSettingsDivider()
        TimeRow(
            label = endLabel,
            value = endValue,
            onClick = onEndClick,
        )
    }
}

/**
 * Adds nothing to LookCamSettingsValueRow; it only fixes which three arguments a time row passes.
 */
@Composable
private fun TimeRow(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    LookCamSettingsValueRow(
        label = label,
        value = value,
        onClick = onClick,
    )
}

/**
 * Centres a spinner above the shared loading text, both inside 24dp padding.
 */
@Composable
private fun IrSettingsLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text(
                text = stringResource(com.pelvivio.look_cam.base.R.string.base_loading),
                modifier = Modifier.padding(top = 12.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun IrSettingsError(
    message: String,
    onRetryClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty or whitespace-only message is replaced by the shared load-failed string, so
            // the panel never shows blank text.
            Text(
                text = message.ifBlank { stringResource(com.pelvivio.look_cam.base.R.string.base_error_load_failed) },
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
            // Retry is always enabled, and each tap calls onRetryClick again with no guard against
            // repeats.
            LookCamPrimaryActionButton(
                text = stringResource(com.pelvivio.look_cam.base.R.string.base_retry),
                enabled = true,
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/**
 * Save is allowed only when all three flags are false. Any one of loading, submitting or error
 * disables it.
 */
private fun isSaveEnabled(state: IrSettingsUiState): Boolean =
    !state.isLoading && !state.isSubmitting && !state.isError

/**
 * The preview is in timer mode with flag 0, so it shows the mode card and one 18:00 to 22:00
 * range, and the second range stays hidden.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun IrSettingsScreenPreview() {
    LookCamComposeTheme {
        IrSettingsScreen(
            state = IrSettingsUiState(
                isLoading = false,
                control = 1,
                startTime = "18:00",
                endTime = "22:00",
                flag = 0,
            ),
            onNavigateUp = {},
            onManualClick = {},
            onTimerClick = {},
            onStartTimeClick = {},
            onEndTimeClick = {},
            onStartTime2Click = {},
            onEndTime2Click = {},
            onSaveClick = {},
            onRetryClick = {},
        )
    }
}
