/*
 * Shows platform date and time pickers with their buttons tinted in the app accent colour, and
 * each show extension installs the tint before it calls show.
 */
package com.pelvivio.look_cam.ui.dialog

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface

import androidx.core.content.ContextCompat

import com.pelvivio.look_cam.R

/**
 * Platform [DatePickerDialog] / [TimePickerDialog] — tint OK / Cancel / Neutral with [R.color.theamColor].
 */
fun DatePickerDialog.showWithLookCamButtonColors() {
    applyLookCamPickerButtonColors(this)
    show()
}

fun TimePickerDialog.showWithLookCamButtonColors() {
    applyLookCamPickerButtonColors(this)
    show()
}

private fun applyLookCamPickerButtonColors(dialog: AlertDialog) {
    val accentColor = ContextCompat.getColor(dialog.context, R.color.theamColor)
    // Buttons can be tinted only once the dialog is shown, so the tint runs in the show listener,
    // which replaces any show listener set earlier.
    dialog.setOnShowListener {
        tintButton(dialog, DialogInterface.BUTTON_POSITIVE, accentColor)
        tintButton(dialog, DialogInterface.BUTTON_NEGATIVE, accentColor)
        tintButton(dialog, DialogInterface.BUTTON_NEUTRAL, accentColor)
    }
}

private fun tintButton(dialog: AlertDialog, whichButton: Int, color: Int) {
    // A button the dialog lacks yields null and is skipped.
    dialog.getButton(whichButton)?.setTextColor(color)
}
