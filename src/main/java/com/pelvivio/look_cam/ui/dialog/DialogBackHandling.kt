package com.pelvivio.look_cam.ui.dialog

import android.app.Activity
import com.pelvivio.look_cam.di.ServiceLocator

/**
 * Back handling hook for activities that host dialogs.
 */
fun Activity.consumeDialogBackIfNeeded(): Boolean =
    ServiceLocator.dialogBackDispatcher.handleBackPressed(this)

/** Same hook, called with the activity as an argument. */
@JvmName("consumeDialogBackIfNeededFor")
fun consumeDialogBackIfNeeded(activity: Activity): Boolean = activity.consumeDialogBackIfNeeded()
