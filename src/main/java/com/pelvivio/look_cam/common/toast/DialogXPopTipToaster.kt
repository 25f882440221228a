/*
 * Shows each message as a short-duration DialogX PopTip, built fresh per call.
 */
package com.pelvivio.look_cam.common.toast

import com.kongzue.dialogx.dialogs.PopTip

object DialogXPopTipToaster : AppToaster {
    override fun show(message: CharSequence) {
        PopTip.build().setMessage(message).showShort()
    }
}
