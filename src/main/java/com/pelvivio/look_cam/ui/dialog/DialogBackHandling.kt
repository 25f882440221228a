package com.pelvivio.look_cam.ui.dialog

import android.app.Activity
import com.pelvivio.look_cam.di.ServiceLocator

/**
 * Back handling hook for activities that host dialogs.
 */
fun Activity.consumeDialogBackIfNeeded(): Boolean =
    ServiceLocator.dialogBackDispatcher.handleBackPressed(this)
