/*
 * Carries the texts, optional button callbacks, Boolean-returning intercept hooks, an optional
 * custom view factory and the cancelable flag for one message dialog.
 */
package com.pelvivio.look_cam.ui.dialog

data class MessageDialogRequest(
    val title: String? = null,
    val message: String,
    val positiveText: String = "",
    val negativeText: String? = null,
    val onPositive: (() -> Unit)? = null,
    val onNegative: (() -> Unit)? = null,
    val onPositiveIntercept: (() -> Boolean)? = null,
    val onNegativeIntercept: (() -> Boolean)? = null,
    val customViewFactory: DialogViewFactory? = null,
    val cancelable: Boolean = true,
)
