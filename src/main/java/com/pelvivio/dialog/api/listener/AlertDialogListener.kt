/*
 * Alert callbacks for three buttons and dismissal; the Boolean ones default to false.
 */
package com.pelvivio.dialog.api.listener

interface AlertDialogListener {
    fun onConfirm(): Boolean = false
    fun onCancel(): Boolean = false
    fun onNeutral(): Boolean = false
    fun onDismiss() {}
    data object None : AlertDialogListener
}
