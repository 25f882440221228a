/*
 * Draws a Compose screen for a device's SD card: card status and capacity, four recording
 * switches, a resolution choice, a segment-length choice, and save and format buttons.
 * SdCardSettingsScreen picks one of three bodies from the state it is given: a loading spinner, an
 * error message with retry, or the settings form. None of these functions keep their own state.
 * Each toggle or click goes up through a callback, and the values on screen change only when the
 * caller supplies a new SdCardSettingsUiState. Save and format share one enabled flag,
 * isActionEnabled, which is derived from the state's loading, submitting, formatting and error
 * flags.
 */
package com.pelvivio.look_cam.ui.device.settings.sd

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.repository.device.SdCardInfo
import com.pelvivio.look_cam.repository.device.SdRecordSettings
import com.pelvivio.look_cam.repository.device.SdCardStatus
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Entry point for the screen. Every callback receives the value the user asked for, for example
 * onVideoCycleChanged(600) after tapping "10". Switches and buttons show only what state holds, so
 * if the caller ignores a callback, the control stays as it was on the next recomposition.
 */
@Composable
fun SdCardSettingsScreen(
    state: SdCardSettingsUiState,
    onNavigateUp: () -> Unit,
    onAutoRecordChanged: (Boolean) -> Unit,
    onAlarmRecordChanged: (Boolean) -> Unit,
    onLoopRecordChanged: (Boolean) -> Unit,
    onAudioRecordChanged: (Boolean) -> Unit,
    onVideoResChanged: (Int) -> Unit,
    onVideoCycleChanged: (Int) -> Unit,
    onSaveClick: () -> Unit,
    onFormatClick: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Takes the larger of the navigation-bar inset and the system-gesture inset, so the content
    // stays clear of whichever is taller. For example, a 24dp navigation bar and a 32dp gesture
    // area give a 32dp bottom padding.
    val bottomInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )

    // Modifier order matters: the background is drawn across the full screen before the padding is
    // applied, so the inset area is still coloured. imePadding then adds room for the on-screen
    // keyboard when it is shown.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = bottomInset)
            .imePadding(),
    ) {
        // The top bar sits outside the Box below, so it stays visible in the loading, error and
        // form states alike. Its title comes from state.title through asStringResource.
        Column(modifier = Modifier.fillMaxWidth()) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onNavigateUp = onNavigateUp,
                contentColor = LookCamComposeColors.themeBlue,
            )
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // The branches are tested in order. isLoading wins when both loading and error are
            // set, and the form appears only when neither flag is true.
            when {
                state.isLoading -> SdCardSettingsLoading()
                // A null errorMessage becomes an empty string. SdCardSettingsError then replaces
                // it with the generic load-failed text.
                state.isError -> SdCardSettingsError(
                    message = state.errorMessage?.asStringResource().orEmpty(),
                    onRetryClick = onRetryClick,
                )

                else -> SdCardSettingsForm(
                    state = state,
                    onAutoRecordChanged = onAutoRecordChanged,
                    onAlarmRecordChanged = onAlarmRecordChanged,
                    onLoopRecordChanged = onLoopRecordChanged,
                    onAudioRecordChanged = onAudioRecordChanged,
                    onVideoResChanged = onVideoResChanged,
                    onVideoCycleChanged = onVideoCycleChanged,
                    onSaveClick = onSaveClick,
                    onFormatClick = onFormatClick,
                )
            }
        }
    }
}

/**
 * Lays out a scrollable column in this order: an info card, a card of recording switches, a card
 * with the resolution and segment-length choices, then the save and format buttons.
 */
@Composable
private fun SdCardSettingsForm(
    state: SdCardSettingsUiState,
    onAutoRecordChanged: (Boolean) -> Unit,
    onAlarmRecordChanged: (Boolean) -> Unit,
    onLoopRecordChanged: (Boolean) -> Unit,
    onAudioRecordChanged: (Boolean) -> Unit,
    onVideoResChanged: (Int) -> Unit,
    onVideoCycleChanged: (Int) -> Unit,
    onSaveClick: () -> Unit,
    onFormatClick: () -> Unit,
) {
    // Read once per composition and passed to both buttons, so save and format are always enabled
    // or disabled together.
    val actionEnabled = state.isActionEnabled

    // verticalScroll comes before padding, so the 16dp padding belongs to the scrolled content and
    // scrolls with it rather than staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        SdCardInfoCard(info = state.info)

        Spacer(modifier = Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, LookCamComposeColors.divider),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = stringResource(R.string.device_settings_section_actions),
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The four switches map to the settings fields openRes, alarmRes, loopRes and
                // audio, in that order. Unlike the two buttons at the bottom, they take no enabled
                // flag, so they can still be toggled while isSubmitting or isFormatting is true.
                SettingSwitchRow(
                    text = stringResource(R.string.dev_setting_sd_auto_rec),
                    checked = state.settings.openRes,
                    onCheckedChange = onAutoRecordChanged,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    thickness = 0.5.dp,
                    color = LookCamComposeColors.divider,
                )
                SettingSwitchRow(
                    text = stringResource(R.string.dev_setting_sd_alarm_rec),
                    checked = state.settings.alarmRes,
                    onCheckedChange = onAlarmRecordChanged,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    thickness = 0.5.dp,
                    color = LookCamComposeColors.divider,
                )
                SettingSwitchRow(
                    text = stringResource(R.string.dev_setting_sd_cycle),
                    checked = state.settings.loopRes,
                    onCheckedChange = onLoopRecordChanged,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    thickness = 0.5.dp,
                    color = LookCamComposeColors.divider,
                )
                SettingSwitchRow(
                    text = stringResource(R.string.dev_setting_sd_audio),
                    checked = state.settings.audio,
                    onCheckedChange = onAudioRecordChanged,
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, LookCamComposeColors.divider),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                SectionLabel(stringResource(R.string.dev_setting_sd_rec_res))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Exactly one resolution button is always highlighted. HD is selected only
                    // when videoRes is 0, and MD is selected for any other value, so a videoRes of
                    // 2 shows MD. Tapping HD sends 0 and tapping MD sends 1.
                    ToggleButton(
                        text = "HD",
                        selected = state.settings.videoRes == 0,
                        onClick = { onVideoResChanged(0) },
                        modifier = Modifier.weight(1f),
                    )
                    ToggleButton(
                        text = "MD",
                        selected = state.settings.videoRes != 0,
                        onClick = { onVideoResChanged(1) },
                        modifier = Modifier.weight(1f),
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))

                // The cycle buttons are labelled in minutes but carry seconds. For example, "3"
                // sends 180, which is 3 × 60.
                SectionLabel(stringResource(R.string.dev_setting_sd_rec_cycle))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A button is highlighted only when videoCycleSeconds equals its value
                    // exactly. A value such as 120 matches none of 180, 300, 600 or 1800, so all
                    // four appear unselected until the user picks one.
                    CycleToggleButton("3", 180, state, onVideoCycleChanged)
                    CycleToggleButton("5", 300, state, onVideoCycleChanged)
                    CycleToggleButton("10", 600, state, onVideoCycleChanged)
                    CycleToggleButton("30", 1800, state, onVideoCycleChanged)
                }
            }
        }

        Spacer(modifier = Modifier.height(32.dp))

        // The click only calls onSaveClick. Reading the current settings and sending them is up to
        // whoever handles that callback.
        Button(
            onClick = onSaveClick,
            enabled = actionEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LookCamComposeColors.themeBlue,
                contentColor = Color.White,
            ),
        ) {
            Text(stringResource(R.string.dev_setting_sd_btn_save))
        }

        Spacer(modifier = Modifier.height(12.dp))

        // The format button goes straight to onFormatClick, with no confirmation step in this
        // screen. It shares the save button's enabled flag.
        OutlinedButton(
            onClick = onFormatClick,
            enabled = actionEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = LookCamComposeColors.themeBlue,
            ),
            border = BorderStroke(1.dp, LookCamComposeColors.themeBlue),
        ) {
            Text(stringResource(R.string.dev_setting_sd_btn_format))
        }
    }
}

/**
 * Shows the card status in a bold label row, then total and free capacity. Capacities are whole
 * numbers with " MB" appended: totalMb 15103 shows "15103 MB". A null capacity shows an empty
 * value, leaving just the label.
 */
@Composable
private fun SdCardInfoCard(info: SdCardInfo) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // sdStatusText turns the status into localized text. It has to be called here, inside
            // composition, because it reads string resources.
            InfoRow(
                label = stringResource(R.string.dev_setting_sd_title),
                value = info.status.sdStatusText(),
                labelBold = true,
            )
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 10.dp),
                thickness = 0.5.dp,
                color = LookCamComposeColors.divider,
            )
            InfoRow(
                label = stringResource(R.string.dev_setting_sd_total_capacity),
                value = info.totalMb?.let { "$it MB" }.orEmpty(),
            )
            Spacer(modifier = Modifier.height(8.dp))
            InfoRow(
                label = stringResource(R.string.dev_setting_sd_free_capacity),
                value = info.freeMb?.let { "$it MB" }.orEmpty(),
            )
        }
    }
}

/**
 * One label/value line. Giving the label weight(1f) makes it take all the leftover width, which
 * pushes the value to the right edge. A long label wraps instead of squeezing the value.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    labelBold: Boolean = false,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = LookCamComposeColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (labelBold) FontWeight.Bold else FontWeight.Normal,
        )
        Text(
            text = value,
            color = LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
        )
    }
}

/**
 * A plain full-width caption used above the resolution and cycle button rows. Unlike the actions
 * heading, it is not bold.
 */
@Composable
private fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = LookCamComposeColors.textPrimary,
        fontSize = 14.sp,
    )
}

/**
 * The Switch reports the new checked value to onCheckedChange and keeps no state of its own. The
 * row's text takes weight(1f) so the switch sits at the right edge whatever the label's length.
 */
@Composable
private fun SettingSwitchRow(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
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
 * A selected option is drawn as a filled blue Button and an unselected one as an OutlinedButton.
 * Both call the same onClick, so tapping the option that is already selected sends its value
 * again.
 */
@Composable
private fun ToggleButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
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
            Text(text = text, fontSize = 14.sp)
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
            Text(text = text, fontSize = 14.sp)
        }
    }
}

/**
 * Declared on RowScope so it can use Modifier.weight(1f), which gives the four cycle buttons equal
 * widths in their Row. The 8dp spacing comes from the Row's arrangement.
 */
@Composable
private fun RowScope.CycleToggleButton(
    text: String,
    seconds: Int,
    state: SdCardSettingsUiState,
    onVideoCycleChanged: (Int) -> Unit,
) {
    ToggleButton(
        text = text,
        selected = state.settings.videoCycleSeconds == seconds,
        onClick = { onVideoCycleChanged(seconds) },
        modifier = Modifier.weight(1f),
    )
}

@Composable
private fun SdCardStatus.sdStatusText(): String = when (this) {
    SdCardStatus.NoCard -> stringResource(R.string.dev_setting_sd_nocard)
    SdCardStatus.Abnormal -> stringResource(R.string.dev_setting_sd_card_error)
    SdCardStatus.Normal -> stringResource(R.string.dev_setting_sd_normal)
}

@Composable
private fun SdCardSettingsLoading() {
    // Fills the area under the top bar and centres a spinner with a loading caption beneath it. It
    // shows nothing from the state.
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
                modifier = Modifier.padding(top = 12.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Shows message, or the generic load-failed text when message is blank. ifBlank also catches a
 * message made only of whitespace, not just an empty one. The retry button calls onRetryClick and
 * does nothing else here.
 */
@Composable
private fun SdCardSettingsError(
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
                text = message.ifBlank {
                    stringResource(BaseR.string.base_error_load_failed)
                },
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
            )
            Button(
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LookCamComposeColors.themeBlue,
                    contentColor = Color.White,
                ),
            ) {
                Text(stringResource(BaseR.string.base_retry))
            }
        }
    }
}

/**
 * True only when all four flags are false. For example, isSubmitting = true alone disables both
 * save and format. isLoading and isError already hide the form in SdCardSettingsScreen, so within
 * the form the flag mainly tracks submitting and formatting.
 */
private val SdCardSettingsUiState.isActionEnabled: Boolean
    get() = !isLoading && !isSubmitting && !isFormatting && !isError

/**
 * Preview of the form with a Normal card, 15103 MB total and 13298 MB free, all four switches on,
 * HD selected, and the 5-minute cycle (300 seconds) highlighted. The state's remaining fields keep
 * their defaults, and every callback is empty.
 */
@Preview(showBackground = true)
@Composable
private fun SdCardSettingsScreenPreview() {
    LookCamComposeTheme {
        SdCardSettingsScreen(
            state = SdCardSettingsUiState(
                info = SdCardInfo(status = com.pelvivio.look_cam.repository.device.SdCardStatus.Normal, totalMb = 15103, freeMb = 13298),
                settings = SdRecordSettings(
                    audio = true,
                    loopRes = true,
                    alarmRes = true,
                    openRes = true,
                    videoRes = 0,
                    videoCycleSeconds = 300,
                ),
            ),
            onNavigateUp = {},
            onAutoRecordChanged = {},
            onAlarmRecordChanged = {},
            onLoopRecordChanged = {},
            onAudioRecordChanged = {},
            onVideoResChanged = {},
            onVideoCycleChanged = {},
            onSaveClick = {},
            onFormatClick = {},
            onRetryClick = {},
        )
    }
}
