/*
 * Holds the composable lambdas used by the device detail screen: a bold save label, a small close
 * icon, a retry label and a preview. The preview draws the full screen from fixed sample state.
 */
package com.pelvivio.look_cam.ui.device.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * Each lambda is a val built once when the object initializes, so every read returns the same
 * instance.
 */
object ComposableSingletonsDeviceDetailScreen {

    // ==================== Save button text ====================
    internal val saveButtonLambda: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.device_save),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }

    // ==================== Close Icon ====================
    internal val closeIconLambda: @Composable (() -> Unit) =
        @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LookCamComposeColors.textSecondary
            )
        }

    // ==================== Retry button text ====================
    internal val retryButtonLambda: @Composable (RowScope.() -> Unit) =
        @Composable {
            // This label comes from the base module's resources, not the app's own R.
            Text(text = stringResource(com.pelvivio.look_cam.base.R.string.base_retry))
        }

    // ==================== Preview ====================
    internal val previewLambda: @Composable (() -> Unit) =
        @Composable {
            // Any state fields not named here keep their declared defaults.
            val previewState = DeviceDetailUiState(
                alias = "Front Door",
                deviceId = "PPPP-123456-ABCDE",
                password = "123456",
                isLoading = false
            )

            // All callbacks are no-ops in the preview
            DeviceDetailScreen(
                previewState,
                {},
                {},
                {},
                {},
                {},
                {}
            )
        }
}
