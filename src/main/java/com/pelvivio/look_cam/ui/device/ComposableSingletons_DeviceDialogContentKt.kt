/*
 * Holds two preview lambdas for device dialogs, one for the password prompt option and one for the
 * QR dialog. Each is built once with the object under a fixed key and cast to a function of a
 * Composer and an Int.
 */
package com.pelvivio.look_cam.ui.device

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object ComposableSingletons_DeviceDialogContentKt {
    /**
     * Kept as a property, so every access returns the same lambda instance.
     */
    internal val passwordPromptOptionPreview =
        composableLambdaInstance(
            key = -2001718005,
            tracked = false,
        ) @Composable {
            // The trailing callback ignores its one argument, and the box starts unchecked.
            DefaultPasswordPromptOptionContent(checked = false, { _ -> })
        } as (Composer, Int) -> Unit

    internal val qrDialogPreview =
        composableLambdaInstance(
            key = -1073162053,
            tracked = false,
        ) @Composable {
            // A new 200 by 200 ARGB_8888 bitmap is allocated each time this block runs, 160,000
            // bytes at four bytes per pixel.
            DeviceQrDialogContent(
                deviceName = "LookCam",
                deviceId = "PPPP-123456-ABCDE",
                qrBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888),
            )
        } as (Composer, Int) -> Unit
}
