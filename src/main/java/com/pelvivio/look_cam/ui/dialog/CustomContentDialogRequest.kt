/*
 * Describes a dialog whose view comes from a factory, with a width policy, mask color and optional
 * dismiss and mask-click callbacks.
 */
package com.pelvivio.look_cam.ui.dialog

data class CustomContentDialogRequest(
    val cancelable: Boolean = true,
    val viewFactory: DialogViewFactory,
    val widthPolicy: CustomContentDialogWidthPolicy = CustomContentDialogWidthPolicy.PlatformDefault,
    val maskColor: Int? = null,
    val onDismiss: (() -> Unit)? = null,
    val onBackgroundMaskClick: (() -> Boolean)? = null
)
