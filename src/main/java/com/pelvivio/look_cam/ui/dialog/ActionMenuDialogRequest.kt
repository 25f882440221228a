/*
 * Holds an action menu's items plus an optional title, cancel label and mask color.
 */
package com.pelvivio.look_cam.ui.dialog

data class ActionMenuDialogRequest(
    val title: String? = null,
    val items: List<DialogActionItem>,
    val cancelText: String? = null,
    val maskColor: Int? = null
)
