/*
 * Keeps at most one wait dialog per controller. The first show asks the service for a new dialog,
 * and later shows reuse that handle, updating its message and reshowing it if it is hidden.
 */
package com.pelvivio.look_cam.ui.dialog

class AppWaitDialogController internal constructor(
    private val service: DialogService,
    initialMessage: String,
    private val action: WaitDialogAction? = null
) {
    private var currentMessage: String = initialMessage
    private var handle: AppWaitDialogHandle? = null

    fun show(message: String = currentMessage) {
        currentMessage = message
        val existingHandle = handle
        if (existingHandle != null) {
            existingHandle.updateMessage(message)
            if (!existingHandle.isShowing) {
                existingHandle.show()
            }
            return
        }

        handle = service.showWait(
            WaitDialogRequest(
                message = message,
                action = action
            )
        )
    }

    /**
     * Clearing the handle makes the next show build a fresh dialog instead of reusing the
     * dismissed one.
     */
    fun dismiss() {
        handle?.dismiss()
        handle = null
    }
}
