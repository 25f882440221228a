/*
 * Holds the text, input settings and callbacks for one text-input dialog. Only message and
 * positiveText have no defaults, so callers must supply those two and may leave the rest out.
 */
package com.pelvivio.look_cam.ui.dialog

data class InputDialogRequest(
    val title: String? = null,
    val message: String,
    val positiveText: String,
    val negativeText: String? = null,
    val cancelable: Boolean = true,
    val inputHint: String? = null,
    val inputText: String? = null,
    val inputType: Int? = null,
    val maskColor: Int? = null,
    val autoShowInputKeyboard: Boolean = true,
    val onPositive: ((String) -> Unit)? = null,
    val onNegative: (() -> Unit)? = null,
    val onPositiveIntercept: ((String) -> Boolean)? = null,
    val onDismiss: (() -> Unit)? = null
)
