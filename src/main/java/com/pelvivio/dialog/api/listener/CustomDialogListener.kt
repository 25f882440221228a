/*
 * Custom dialog callbacks for dismissal and mask taps; the mask tap defaults to false.
 */
package com.pelvivio.dialog.api.listener

interface CustomDialogListener {
    fun onDismiss() {}
    fun onBackgroundMaskClick(): Boolean = false
    data object None : CustomDialogListener
}
