/*
 * Turns a UiText into a display string during composition, passing dynamic text through and
 * looking resource text up in LocalResources, formatted with any arguments.
 */
package com.pelvivio.look_cam.ui.compose.text

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalResources
import com.pelvivio.look_cam.common.ui.UiText

@Composable
@ReadOnlyComposable
fun UiText.asStringResource(): String {
    val resources = LocalResources.current
    return when (this) {
        is UiText.Dynamic -> value
        is UiText.Resource -> if (args.isEmpty()) {
            resources.getString(resId)
        } else {
            // Spreading args fills the format placeholders in order.
            resources.getString(resId, *args.toTypedArray())
        }
    }
}

@Composable
@ReadOnlyComposable
fun UiText?.asStringResourceOrEmpty(): String = this?.asStringResource().orEmpty()
