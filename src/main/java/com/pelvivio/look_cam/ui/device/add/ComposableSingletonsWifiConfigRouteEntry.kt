/*
 * Holds two prebuilt composable lambdas that draw the cancel and connect button labels. Both use
 * the same blue 16sp semibold text, and each reads its string from resources.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * Each lambda lives in a singleton, so it is created once and reused on every recomposition. The
 * RowScope receiver lets either one fill a Material3 Button's content slot directly.
 */
object `ComposableSingletons$WifiConfigRouteEntryKt` {
    // Label of the dialog's cancel button
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.global_cancel),
            color = LookCamComposeColors.themeBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Label of the dialog's connect button
    internal val connectLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.global_connect),
            color = LookCamComposeColors.themeBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
