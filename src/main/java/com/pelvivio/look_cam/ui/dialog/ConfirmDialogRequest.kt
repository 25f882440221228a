/*
 * Describes a two-button confirmation where only the positive callback is required and cancelable
 * defaults to true.
 */
package com.pelvivio.look_cam.ui.dialog

data class ConfirmDialogRequest(
    val title: String? = null,
    val message: String,
    val positiveText: String,
    val negativeText: String,
    val onPositive: () -> Unit,
    val onNegative: (() -> Unit)? = null,
    val cancelable: Boolean = true
)
