/*
 * Renders a Compose Wi-Fi setup screen from a WifiConfigUiState: a top bar, a card with the
 * currently connected SSID, and a scrolling list of networks below it. WifiConfigScreen lays out
 * these parts and hands state and callbacks down. WifiListCard decides for each row whether it
 * matches the connected SSID. WifiNetworkRow draws the row, choosing a signal icon through
 * wifiLevelIcon or a fixed label for the "other" entry. The screen keeps no state of its own, so
 * every user action leaves through the onNavigateUp, onRefreshClick and onWifiClick callbacks.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Stateless entry point. The caller owns the state and reacts to the callbacks, and the screen
 * redraws whenever state, deviceId or showRefreshAction changes. The outer column fills the given
 * space and pads its bottom to clear system bars. The inner column sizes the list card to whatever
 * height is left.
 */
@Composable
fun WifiConfigScreen(
    state: WifiConfigUiState,
    deviceId: String,
    showRefreshAction: Boolean,
    onNavigateUp: () -> Unit,
    onRefreshClick: () -> Unit,
    onWifiClick: (WifiNetworkItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Takes the larger of the two bottom insets so content clears whichever system area is taller.
    // For example, a 24dp navigation bar with a 32dp gesture area gives 32dp of padding.
    val bottomSafePadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = bottomSafePadding),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The same title string goes in as title and is drawn again inside titleContent, with
            // the device id as a smaller second line beneath it.
            LookCamTopBar(
                title = stringResource(R.string.dev_setting_wifi_title),
                onNavigateUp = onNavigateUp,
                contentColor = LookCamComposeColors.themeBlue,
                titleContent = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = stringResource(R.string.dev_setting_wifi_title),
                            color = LookCamComposeColors.themeBlue,
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A blank or whitespace-only deviceId hides the second line, so the title
                        // stands alone.
                        if (deviceId.isNotBlank()) {
                            Text(
                                text = deviceId,
                                color = LookCamComposeColors.themeBlue,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                actions = {
                    if (showRefreshAction) {
                        // The refresh button is composed only when showRefreshAction is true. It
                        // gets a 48dp touch target around a 22dp icon and has no content
                        // description.
                        IconButton(
                            onClick = onRefreshClick,
                            modifier = Modifier.size(48.dp),
                            colors = IconButtonDefaults.iconButtonColors(
                                contentColor = LookCamComposeColors.themeBlue,
                            ),
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_refresh_wifi),
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                            )
                        }
                    }
                },
            )
        }

        // The 16dp padding applies to both cards. The connected card takes its natural height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
        ) {
            WifiConnectedCard(
                connectedSsid = state.connectedSsid,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(modifier = Modifier.height(16.dp))
            // weight(1f) gives the list card all height left after the connected card and the 16dp
            // spacer. Its LazyColumn then scrolls within that space instead of pushing content off
            // screen.
            WifiListCard(
                connectedSsid = state.connectedSsid,
                items = state.items,
                onWifiClick = onWifiClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
    }
}

/**
 * Shows a label above the connected SSID on one ellipsized line. An empty SSID leaves the second
 * line blank, and nothing here substitutes a placeholder.
 */
@Composable
private fun WifiConnectedCard(
    connectedSsid: String,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(
                text = stringResource(R.string.dev_setting_wifi_connected),
                color = LookCamComposeColors.textSecondary,
                fontSize = 13.sp,
            )
            Text(
                text = connectedSsid,
                color = LookCamComposeColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws a header and a lazily composed list of networks. It marks at most the rows whose SSID
 * equals connectedSsid as current, then forwards each row's click with its own item.
 */
@Composable
private fun WifiListCard(
    connectedSsid: String,
    items: List<WifiNetworkItem>,
    onWifiClick: (WifiNetworkItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.dev_setting_wifi_list),
                color = LookCamComposeColors.textSecondary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys join ssid and isOther, so "Home:false" and "Home:true" stay distinct.
                // LazyColumn keys must be unique, so the list may not hold two entries with the
                // same ssid and the same isOther flag.
                items(items, key = { "${it.ssid}:${it.isOther}" }) { item ->
                    val isConnected = !item.isOther &&
                        item.ssid.isNotBlank() &&
                        item.ssid.trim() == connectedSsid.trim()
                    WifiNetworkRow(
                        item = item,
                        isConnected = isConnected,
                        onClick = { onWifiClick(item) },
                    )
                }
            }
        }
    }
}

/**
 * Fixed 56dp row laid out as leading icon box, label, optional "current" badge, then a trailing
 * arrow. The whole row is clickable and calls onClick with no arguments, since the item is already
 * captured by the caller.
 */
@Composable
private fun WifiNetworkRow(
    item: WifiNetworkItem,
    isConnected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(LookCamComposeColors.surfaceContainerLow, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 36dp tinted tile behind the leading icon, using the theme blue at 8% alpha.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    color = LookCamComposeColors.themeBlue.copy(alpha = 0.08f),
                    shape = RoundedCornerShape(8.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The "other" entry has no signal, so it shows the arrow drawable in the tile instead
            // of a Wi-Fi level icon.
            if (item.isOther) {
                Icon(
                    painter = painterResource(R.drawable.ic_right),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = LookCamComposeColors.themeBlue,
                )
            } else {
                Image(
                    painter = painterResource(wifiLevelIcon(item.signal)),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
            }
        }
        // The "other" entry shows a localized label rather than its ssid, so its ssid text is
        // never displayed.
        val label = if (item.isOther) {
            stringResource(R.string.dev_setting_wifi_other_option)
        } else {
            item.ssid
        }
        // weight(1f) lets the label take the free width and ellipsize. The badge and arrow then
        // keep their full size at the end of the row.
        Text(
            text = label,
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, end = 10.dp),
        )
        // The badge appears only when WifiListCard has matched this row to the connected SSID. A
        // 999dp corner radius is larger than half the badge height, so the ends become fully
        // rounded.
        if (isConnected) {
            Box(
                modifier = Modifier
                    .background(
                        color = LookCamComposeColors.themeBlue.copy(alpha = 0.12f),
                        shape = RoundedCornerShape(999.dp),
                    )
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                Text(
                    text = stringResource(R.string.dev_setting_wifi_current_badge),
                    color = LookCamComposeColors.themeBlue,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
        // Every row, including the current and "other" ones, ends with a faded arrow.
        Icon(
            painter = painterResource(R.drawable.ic_right),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = LookCamComposeColors.textSecondary.copy(alpha = 0.6f),
        )
    }
}

/**
 * Maps signal to one of three bars using half-open bands: below 30 gives level 1, 30 to 59 gives
 * level 2, and 60 or more gives level 3. For example, 29 gives level 1, 30 gives level 2 and 85
 * gives level 3. Zero or negative values fall into level 1.
 */
private fun wifiLevelIcon(signal: Int): Int {
    return when {
        signal < 30 -> R.drawable.wifilevel_1
        signal < 60 -> R.drawable.wifilevel_2
        else -> R.drawable.wifilevel_3
    }
}

/**
 * Home_WiFi equals connectedSsid, so its row shows the current badge. Both signals, 85 and 70, are
 * at least 60, so both rows draw level 3. The refresh button is visible in the top bar.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF2F6FF)
@Composable
private fun WifiConfigScreenPreview() {
    LookCamComposeTheme {
        WifiConfigScreen(
            state = WifiConfigUiState(
                connectedSsid = "Home_WiFi",
                items = listOf(
                    WifiNetworkItem(ssid = "Home_WiFi", signal = 85, isOther = false),
                    WifiNetworkItem(ssid = "Lab_5G", signal = 70, isOther = false),
                ),
            ),
            deviceId = "IPC-683208",
            showRefreshAction = true,
            onNavigateUp = {},
            onRefreshClick = {},
            onWifiClick = {},
        )
    }
}
