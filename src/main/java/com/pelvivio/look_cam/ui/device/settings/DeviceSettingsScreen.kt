/*
 * Renders a device settings page from a DeviceSettingsUiState: a top bar above a body that shows a
 * loading spinner, an error with a retry button, or a scrolling list of section cards.
 * DeviceSettingsScreen picks the body, and DeviceSettingsList turns each section into an optional
 * header item and one card item whose rows come from DeviceSettingsRow. No state is held here;
 * every row click is passed back through onItemClick with the item itself, and retry goes through
 * onRetryClick, so the caller decides what happens. A preview builds a sample state with an Info,
 * a Navigation and an Action item.
 */
package com.pelvivio.look_cam.ui.device.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.component.LookCamPrimaryActionButton
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsClickableRow
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsDivider
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsIconSlot
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Stateless entry point: the caller owns the state and reacts to the three callbacks. The bottom
 * inset is the larger of the navigation bar and gesture insets, so with 24dp and 32dp the list
 * gets 32dp. That value is passed only to the list branch.
 */
@Composable
fun DeviceSettingsScreen(
    state: DeviceSettingsUiState,
    onNavigateUp: () -> Unit,
    onItemClick: (DeviceSettingsItemUi) -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keep list content clear of both the navigation bar and the gesture area
    val bottomInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    )

    // The modifier from the caller goes on this outer Column, so size or padding set by the caller
    // wraps the top bar as well as the body.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
    ) {
        LookCamTopBar(
            title = state.title.asStringResource(),
            onNavigateUp = onNavigateUp,
            navigationIconColor = LookCamComposeColors.themeBlue
        )

        // The Box fills the space left under the top bar, so the loading and error views centre
        // within that area and not the whole screen.
        Box(modifier = Modifier.fillMaxSize()) {
            // The order of the branches matters: isLoading is checked first, so a state with both
            // isLoading and isError set shows the spinner. The list appears only when neither flag
            // is set.
            when {
                state.isLoading -> DeviceSettingsLoading()
                // A null errorMessage becomes an empty string here, and DeviceSettingsError then
                // swaps any blank message for the generic load-failed text.
                state.isError -> DeviceSettingsError(
                    message = state.errorMessage?.asStringResource().orEmpty(),
                    onRetryClick = onRetryClick
                )
                else -> DeviceSettingsList(
                    sections = state.sections,
                    bottomInset = bottomInset,
                    onItemClick = onItemClick
                )
            }
        }
    }
}

@Composable
private fun DeviceSettingsList(
    sections: List<DeviceSettingsSectionUi>,
    bottomInset: Dp,
    onItemClick: (DeviceSettingsItemUi) -> Unit
) {
    // The bottom padding adds the system inset to a fixed 24dp, so a 48dp inset gives 72dp and the
    // last card can scroll clear of the bars.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 8.dp,
            end = 16.dp,
            bottom = 24.dp + bottomInset
        ),
        verticalArrangement = Arrangement.Top
    ) {
        // A section with no items is skipped before its header is emitted, so an empty but titled
        // section leaves no trace. Skipped sections still use up their index, which keeps the keys
        // of later sections the same.
        sections.forEachIndexed { sectionIndex, section ->
            if (section.items.isEmpty()) return@forEachIndexed

            // The header key mixes the section index with the title's hash, so a new title at the
            // same index gets a new key and a new composition, while the card key below depends on
            // the index alone.
            section.title?.let { title ->
                item(
                    key = "header:$sectionIndex:${title.hashCode()}",
                    contentType = "settings_header"
                ) {
                    DeviceSettingsSectionHeader(title = title)
                }
            }

            // Each section becomes one lazy item holding all of its rows, so a card is composed
            // and scrolled as a single unit and is never split across lazy items.
            item(
                key = "card:$sectionIndex",
                contentType = "settings_card"
            ) {
                LookCamSettingsSectionCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        section.items.forEachIndexed { itemIndex, item ->
                            DeviceSettingsRow(
                                item = item,
                                onItemClick = onItemClick
                            )
                            // A divider goes only between rows: three items give two dividers, and
                            // a one-item card gets none.
                            if (itemIndex < section.items.lastIndex) {
                                LookCamSettingsDivider(startIndent = 54.dp, endIndent = 16.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Small bold caption above a card, using the secondary text color.
 */
@Composable
private fun DeviceSettingsSectionHeader(title: UiText) {
    Text(
        text = title.asStringResource(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 20.dp, end = 4.dp, bottom = 4.dp),
        color = LookCamComposeColors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun DeviceSettingsRow(
    item: DeviceSettingsItemUi,
    onItemClick: (DeviceSettingsItemUi) -> Unit
) {
    // Info rows are shown disabled; Navigation and Action rows stay clickable, and a click hands
    // the whole item back to the caller.
    val enabled = item !is DeviceSettingsItemUi.Info
    LookCamSettingsClickableRow(
        onClick = { onItemClick(item) },
        enabled = enabled
    ) {
        // The icon is optional. Without it the text column starts at the row's leading edge.
        item.iconRes?.let { iconRes ->
            SettingsIcon(
                iconRes = iconRes,
                modifier = Modifier.padding(end = 16.dp)
            )
        }

        // weight(1f) lets the text take all the width left over, which pushes the chevron to the
        // end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = item.title.asStringResource(),
                color = when {
                    // Only an Action marked destructive gets this fixed title color; every other
                    // title, including a non-destructive Action, uses textPrimary.
                    item is DeviceSettingsItemUi.Action && item.destructive -> Color(0xFFFF3B30)
                    else -> LookCamComposeColors.textPrimary
                },
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The summary is optional and is cut off after two lines, while the title above is
            // held to one line.
            item.summary?.let {
                Text(
                    text = it.asStringResource(),
                    modifier = Modifier.padding(top = 2.dp),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // Only Navigation rows show the chevron. Its null contentDescription marks it as
        // decorative for accessibility.
        if (item is DeviceSettingsItemUi.Navigation) {
            Icon(
                painter = painterResource(id = R.drawable.ic_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = LookCamComposeColors.textSecondary.copy(alpha = 0.6f)
            )
        }
    }
}

/**
 * A thin wrapper that forwards to the shared icon slot, so the row passes only the resource id and
 * its own padding.
 */
@Composable
private fun SettingsIcon(
    iconRes: Int,
    modifier: Modifier = Modifier
) {
    LookCamSettingsIconSlot(iconRes = iconRes, modifier = modifier)
}

/**
 * Centred spinner with the shared loading caption; it takes no inputs and sends no callbacks.
 */
@Composable
private fun DeviceSettingsLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(
                text = stringResource(com.pelvivio.look_cam.base.R.string.base_loading),
                modifier = Modifier.padding(top = 12.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Shows the given message, or the shared load-failed text when the message is blank, above a retry
 * button.
 */
@Composable
private fun DeviceSettingsError(
    message: String,
    onRetryClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = message.ifBlank {
                    stringResource(com.pelvivio.look_cam.base.R.string.base_error_load_failed)
                },
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp
            )
            // The retry button is always enabled, so repeated taps each call onRetryClick.
            LookCamPrimaryActionButton(
                text = stringResource(com.pelvivio.look_cam.base.R.string.base_retry),
                enabled = true,
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp)
            )
        }
    }
}

/**
 * Design-time preview only; it is not called from the screen code.
 */
@Preview(showBackground = true, backgroundColor = 0xFFC0C0C0)
@Composable
private fun DeviceSettingsScreenPreview() {
    LookCamComposeTheme {
        // The state starts from initial() and copy sets isLoading to false and supplies three
        // sample sections, so the preview gets past the loading branch.
        DeviceSettingsScreen(
            state = DeviceSettingsUiState.initial(
                deviceId = "device_01"
            ).copy(
                isLoading = false,
                sections = listOf(
                    DeviceSettingsSectionUi(
                        title = UiText.Resource(com.pelvivio.look_cam.base.R.string.module_device_settings_section_device_info),
                        items = listOf(
                            DeviceSettingsItemUi.Info(
                                key = DeviceSettingsItemKey.DEVICE_ID,
                                title = UiText.Dynamic("B1 Pro"),
                                summary = UiText.Dynamic("型号")
                            )
                        )
                    ),
                    DeviceSettingsSectionUi(
                        title = UiText.Resource(com.pelvivio.look_cam.base.R.string.module_device_settings_section_device_control),
                        items = listOf(
                            DeviceSettingsItemUi.Navigation(
                                key = DeviceSettingsItemKey.WIFI,
                                title = UiText.Resource(com.pelvivio.look_cam.base.R.string.module_device_settings_wifi_title),
                                summary = UiText.Resource(com.pelvivio.look_cam.base.R.string.module_device_settings_wifi_summary),
                                iconRes = R.drawable.ic_realtime_wifi
                            )
                        )
                    ),
                    DeviceSettingsSectionUi(
                        title = UiText.Resource(com.pelvivio.look_cam.base.R.string.module_device_settings_section_danger),
                        items = listOf(
                            DeviceSettingsItemUi.Action(
                                key = DeviceSettingsItemKey.UNBIND,
                                title = UiText.Resource(com.pelvivio.look_cam.base.R.string.module_device_settings_unbind_title),
                                summary = UiText.Resource(com.pelvivio.look_cam.base.R.string.module_device_settings_unbind_summary),
                                destructive = true,
                                iconRes = R.drawable.ic_devices_other
                            )
                        )
                    )
                )
            ),
            onNavigateUp = {},
            onItemClick = {},
            onRetryClick = {}
        )
    }
}
