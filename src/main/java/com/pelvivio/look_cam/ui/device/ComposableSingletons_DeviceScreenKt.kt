/*
 * Holds four composable lambdas for the device screen: an add-device icon, a loading placeholder,
 * a full screen preview with two sample rows, and an empty box content. Each is built once, when
 * the object is first accessed, and reused on later accesses. Each is created through
 * composableLambdaInstance with its own fixed integer key and tracked set to false. Each is then
 * cast to a plain function type that takes a Composer and an Int. The box content alone also takes
 * a BoxScope first, so its cast type has three parameters.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * UNCHECKED_CAST covers the cast of each lambda instance to a specific function type, which cannot
 * be checked at runtime.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object ComposableSingletons_DeviceScreenKt {
    /**
     * Renders the add-device icon with no inputs, so one shared instance serves every place that
     * uses it.
     */
    internal val addDeviceIcon =
        composableLambdaInstance(
            key = 753286735,
            tracked = false,
        ) @Composable {
            // The content description comes from the device_add string, so accessibility services
            // announce the icon instead of skipping it. The size is fixed at 24 dp, and the tint
            // recolors the mipmap with the theme blue.
            Icon(
                painter = painterResource(id = R.mipmap.add_icon),
                contentDescription = stringResource(R.string.device_add),
                modifier = Modifier.size(24.dp),
                tint = LookCamComposeColors.themeBlue,
            )
        } as (Composer, Int) -> Unit

    /**
     * Wraps DeviceLoading with no arguments, so the caller has nothing to configure in the loading
     * content.
     */
    internal val loadingContent =
        composableLambdaInstance(
            key = 911445687,
            tracked = false,
        ) @Composable { DeviceLoading() } as (Composer, Int) -> Unit

    /**
     * The thirteen callbacks are positional, so reordering DeviceScreen's parameters silently
     * rebinds them wherever the types still match. The two rows cover an online row and an offline
     * row in the Refreshing phase.
     */
    internal val screenPreview =
        composableLambdaInstance(
            key = -1989378908,
            tracked = false,
        ) @Composable {
            // Callbacks are passed in parameter order; all of them are no-ops in this preview.
            DeviceScreen(
                state =
                    DeviceUiState(
                        devices =
                            listOf(
                                DeviceRowUi(
                                    deviceId = "TKZN-001",
                                    alias = "Front Door",
                                    status = DeviceStatus.Online,
                                    statusText = UiText.Dynamic("Online"),
                                    statusColorRes = R.color.title_blue,
                                    thumbnailPath = null,
                                ),
                                DeviceRowUi(
                                    deviceId = "TKZN-002",
                                    alias = "Garage",
                                    status = DeviceStatus.Offline,
                                    statusPhase = DeviceRowStatusPhase.Refreshing,
                                    statusText = UiText.Dynamic("Refreshing"),
                                    statusColorRes = R.color.generalDetailTextColor,
                                    thumbnailPath = null,
                                ),
                            ),
                    ),
                deviceInteractionEnabled = true,
                {},
                {},
                {},
                { _, _ -> },
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
            )
        } as (Composer, Int) -> Unit

    /**
     * Accepts the BoxScope receiver, ignores it and draws nothing. Passing it gives an empty body
     * wherever box content must be supplied.
     */
    internal val emptyBoxContent =
        composableLambdaInstance(
            key = -1812801396,
            tracked = false,
        ) @Composable { _: BoxScope -> } as (BoxScope, Composer, Int) -> Unit
}
