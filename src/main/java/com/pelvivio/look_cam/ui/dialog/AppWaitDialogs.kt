package com.pelvivio.look_cam.ui.dialog

import com.pelvivio.look_cam.di.ServiceLocator

/**
 * Uses the shared dialog service; nothing appears until show is called.
 */
fun createAppWaitDialog(
    initialMessage: String,
    action: WaitDialogAction? = null
): AppWaitDialogController {
    return AppWaitDialogController(
        service = ServiceLocator.dialogService,
        initialMessage = initialMessage,
        action = action
    )
}

/** Called when the page that owns the dialog leaves; a dialog still showing is closed. */
fun AppWaitDialogController.onRouteExit() = dismiss()
