package com.pelvivio.look_cam.ui.device

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object ComposableSingletons_DeviceDialogContentKt {
    internal val `lambda$-2001718005` =
        composableLambdaInstance(
            key = -2001718005,
            tracked = false,
        ) @Composable {
            // The trailing callback ignores its one argument, and default-credential mode is
            // always on here.
            DefaultPasswordPromptOptionContent(isDefaultCredentialMode = true, { _ -> })
        } as (Composer, Int) -> Unit

    internal val `lambda$-1073162053` =
        composableLambdaInstance(
            key = -1073162053,
            tracked = false,
        ) @Composable {
            DeviceQrDialogContent(
                deviceName = "LookCam",
                uid = "PPPP-123456-ABCDE",
                bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888),
            )
        } as (Composer, Int) -> Unit
}
