/*
 * Pairs a menu label with the callback run for that action.
 */
package com.pelvivio.look_cam.ui.dialog

data class DialogActionItem(
    val label: String,
    val onClick: () -> Unit
)
