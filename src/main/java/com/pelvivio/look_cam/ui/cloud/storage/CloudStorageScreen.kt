/*
 * Renders the cloud storage page from a CloudStorageUiState and a set of callbacks, and keeps no
 * state of its own beyond the scroll position. The body shows one of three things: a loading
 * placeholder, an error panel with retry, or the scrollable content. That content holds a status
 * row, the block message or plans, the guide and buy buttons, a region row and four action rows.
 * While composed, it forwards the host lifecycle's events through an observer registered in a
 * DisposableEffect. Every click goes straight to its callback, so any decision about whether an
 * action runs is left to the caller.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsDivider
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsValueRow
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource

/**
 * Cloud storage page: service status, plans, upload switch, region and the entries to playback,
 * files, delete, downloaded videos, history and buy. [summaryRefreshing] lets the refresh indicator
 * show while the state refreshes; [screenNailClick] receives this screen's lifecycle events.
 */
@Composable
fun CloudStorageScreen(
    uiState: CloudStorageUiState,
    summaryRefreshing: Boolean,
    onBackClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onRetryRefreshSummaryClick: () -> Unit,
    onShowRegionDialog: () -> Unit,
    onRechargeClick: () -> Unit,
    onOpenStorageVaultClick: () -> Unit,
    onCloudUploadEnabledChange: (Boolean) -> Unit,
    onVideoClick: () -> Unit,
    onVideoDownloadClick: () -> Unit,
    onPictureClick: () -> Unit,
    onPictureDownloadClick: () -> Unit,
    onDeviceViewClick: () -> Unit,
    screenNailClick: (Lifecycle.Event) -> Unit,
) {
    // The lifecycle owner is the effect's key, so a new owner removes the old observer and
    // registers a fresh one on the new lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Wrapping the callback lets the observer, created once per owner, call the newest
    // screenNailClick after recomposition without being registered again.
    val currentOnEvent = rememberUpdatedState(screenNailClick)
    DisposableEffect(lifecycleOwner) {
        // The callback is read at event time through currentOnEvent.value, not captured when the
        // observer was created.
        val observer = LifecycleEventObserver { _, event -> currentOnEvent.value(event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops events once the screen leaves composition, and
        // the lifecycle no longer holds the observer.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        LookCamTopBar(
            title = uiState.title.asStringResource(),
            onNavigateUp = onBackClick,
            actions = {
                IconButton(onClick = onDeviceViewClick) { ComposableSingletons.deviceFilterIcon() }
                TextButton(onClick = onHistoryClick) { Text(stringResource(R.string.cloud_history_title)) }
            },
        )
        // Both flags must be true; for example, summaryRefreshing false hides the bar even while
        // uiState.isRefreshing is true.
        if (summaryRefreshing && uiState.isRefreshing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        when {
            // Cases are checked in order, so a state that is both loading and in error shows the
            // loading placeholder.
            uiState.isLoading -> ComposableSingletons.loadingContent()
            uiState.isError -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null errorMessage falls back to the generic refresh-failed text.
                Text(uiState.errorMessage?.asStringResource() ?: stringResource(R.string.global_refresh_failed))
                Button(onClick = onRetryRefreshSummaryClick) { Text(stringResource(R.string.global_retry)) }
            }
            else -> Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the status text all the leftover width, which keeps the
                    // refresh button and the switch at the end of the row.
                    Text(uiState.cloudManageStatus.asStringResource(), modifier = Modifier.weight(1f))
                    TextButton(onClick = onRefreshClick) { Text(stringResource(R.string.device_refresh)) }
                    // The switch is disabled when cloudUploadSwitchEnabled is false or while a
                    // toggle is in progress, so no second change can be made before the first one
                    // settles.
                    Switch(
                        checked = uiState.cloudUploadEnabled,
                        onCheckedChange = onCloudUploadEnabledChange,
                        enabled = uiState.cloudUploadSwitchEnabled && !uiState.isCloudUploadToggling,
                    )
                }
                // Draws the block message and plan lines into this Column.
                uiState.cloudBlockOrPlans()
                if (uiState.showCloudGuide) {
                    Button(onClick = onOpenStorageVaultClick, modifier = Modifier.padding(16.dp)) {
                        ComposableSingletons.openCloudServiceLabel(this)
                    }
                }
                if (uiState.cloudBuyVisible) {
                    // Stays clickable: the view model explains why buying is blocked.
                    Button(onClick = onRechargeClick, modifier = Modifier.padding(horizontal = 16.dp)) {
                        Text(uiState.cloudBuyButtonText.asStringResource())
                    }
                }
                // The value text comes from the region's labelResId, so it follows the current
                // locale.
                LookCamSettingsValueRow(
                    label = stringResource(R.string.cloud_region_dialog_title),
                    value = stringResource(uiState.cloudObsRegion.labelResId),
                    onClick = onShowRegionDialog,
                    showChevron = true,
                )
                LookCamSettingsDivider()
                // The view model refuses these three while cloudActionsEnabled is false.
                LookCamSettingsValueRow(stringResource(R.string.cloud_manage_playback), "", onVideoClick)
                LookCamSettingsValueRow(stringResource(R.string.cloud_delete_title), "", onVideoDownloadClick)
                LookCamSettingsValueRow(stringResource(R.string.cloud_manage_cloud_files), "", onPictureClick)
                // Only this row shows a value; a count of 3 is shown as "3", while the three rows
                // above pass an empty value.
                LookCamSettingsValueRow(
                    stringResource(R.string.cloudsd_status_downloaded),
                    uiState.cloudLocalDownloadCount.toString(),
                    onPictureDownloadClick,
                )
            }
        }
    }
}

/** The purchase block message when buying is blocked, else one line per plan. */
@Composable
private fun CloudStorageUiState.cloudBlockOrPlans() {
    // This is drawn only when cloudBuyBlockMessage is non-null, and the plan lines below are drawn
    // whether or not it is present.
    cloudBuyBlockMessage?.let { Text(it.asStringResource(), modifier = Modifier.padding(horizontal = 16.dp)) }
    // Each plan becomes one line, e.g. saveDay 30, price "9.99", beginTime A and expireTime B give
    // "30d  9.99  A - B", with the values inserted as they are.
    cloudPlans.forEach { plan ->
        Text(
            text = "${plan.saveDay}d  ${plan.price}  ${plan.beginTime} - ${plan.expireTime}",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }
    // An empty plan list shows no purchased label.
    if (cloudPlans.isNotEmpty()) {
        Row(modifier = Modifier.padding(horizontal = 16.dp)) { ComposableSingletons.purchasedLabel(this) }
    }
}

/** Full-page loading placeholder. */
@Composable
fun CloudStorageLoading() {
    // The Box fills the available space and centres the spinner in both directions.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
