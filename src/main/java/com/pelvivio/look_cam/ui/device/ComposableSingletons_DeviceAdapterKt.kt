/*
 * Supplies a preview of one device row. A composable lambda is created once with the object and
 * kept as a property. It builds an online sample DeviceRowUi and renders it through
 * DeviceAdapterItem. It is keyed by a fixed integer and cast to a function of a Composer and an
 * Int.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * UNCHECKED_CAST is suppressed because the lambda instance is cast to a function type whose Unit
 * return cannot be checked at runtime under erasure.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object ComposableSingletons_DeviceAdapterKt {
    internal val deviceRowPreview =
        composableLambdaInstance(
            key = -692716501,
            tracked = false,
        ) @Composable {
            // The sample row has a null thumbnail path and a dynamic status text rather than a
            // string resource.
            val item =
                DeviceRowUi(
                    deviceId = "B000580WCNFF",
                    alias = "Living Room",
                    status = DeviceStatus.Online,
                    statusText = UiText.Dynamic("Online"),
                    statusColorRes = R.color.title_blue,
                    thumbnailPath = null,
                )
            // Every callback is an empty lambda, so clicks in this preview do nothing.
            DeviceAdapterItem(
                item = item,
                onDeviceClick = {},
                onItemLongClick = {},
                onActionsClick = {},
                onCloudClick = {},
                onTimeFlagClick = {},
            )
        } as (Composer, Int) -> Unit
}
