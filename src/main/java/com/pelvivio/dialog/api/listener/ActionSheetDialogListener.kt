/*
 * Action sheet callbacks with defaults; None is a listener that keeps every default.
 */
package com.pelvivio.dialog.api.listener

interface ActionSheetDialogListener {
    fun onItemSelected(itemId: String, index: Int): Boolean = false
    fun onDismiss() {}
    data object None : ActionSheetDialogListener
}
