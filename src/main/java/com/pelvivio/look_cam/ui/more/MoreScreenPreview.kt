package com.pelvivio.look_cam.ui.more

import androidx.compose.runtime.Composable

/**
 * Every flag is set to true so the preview shows every optional row and state, including the
 * update badge and the debug-only entries. The callbacks do nothing, so taps have no effect.
 */
val moreScreenPreview: @Composable () -> Unit = {
    MoreScreen(
        uiState = MoreUiState(
            currentVersionName = "V1.1.0(2026072801)",
            isCheckingUpdate = false,
            hasUpdate = true,
            progressBarEnabled = true,
            mirrorGalleryEnabled = true,
            autoWatermarkEnabled = true,
            autoCheckUpdateEnabled = true,
            debugCameraGestureEnabled = true,
            isDebugBuild = true
        ),
        onQrScanClick = {},
        onTransferReceiverClick = {},
        onTransferSenderClick = {},
        onEntitlementsClick = {},
        onProClick = {},
        onProgressBarToggle = {},
        onMirrorGalleryToggle = {},
        onAutoWatermarkToggle = {},
        onCheckForUpdateClick = {},
        onAutoCheckUpdateToggle = {},
        onDebugCameraGestureToggle = {},
        onDebugInfoClick = {},
        onNavigateBack = {}
    )
}
