/*
 * A function object that passes each UiEvent to MainActivity.handleEvent.
 */
package com.pelvivio.look_cam

import com.pelvivio.look_cam.base.mvvm.UiEvent

private class UiEventHandlerReference(private val activity: MainActivity) : (UiEvent) -> Unit {
    override fun invoke(event: UiEvent) {
        activity.handleEvent(event)
    }
}
