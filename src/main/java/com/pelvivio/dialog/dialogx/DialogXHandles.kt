package com.pelvivio.dialog.dialogx

import com.pelvivio.dialog.api.DialogHandle
import com.pelvivio.dialog.api.EphemeralDuration
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.WaitHandle

/** 将 DialogX 的 show/dismiss 转成统一句柄。 */
internal fun dialogHandle(
    getIsShow: () -> Boolean,
    show: () -> Unit,
    dismiss: () -> Unit,
): DialogHandle {
    // Inside the object, getIsShow(), show() and dismiss() resolve to the captured parameters, not
    // the members, so there is no recursion; renaming the parameters would change that.
    return object : DialogHandle {
        override val isShowing: Boolean
            get() = getIsShow()

        override fun show() {
            show()
        }

        override fun dismiss() {
            dismiss()
        }
    }
}

/** 将 DialogX 的 show/dismiss 转成统一 WaitHandle。 */
internal fun waitHandle(
    getIsShow: () -> Boolean,
    show: () -> Unit,
    dismiss: () -> Unit,
    setMessage: (UiText) -> Unit,
): WaitHandle {
    return object : WaitHandle {
        override val isShowing: Boolean
            get() = getIsShow()

        override fun show() {
            show()
        }

        override fun dismiss() {
            dismiss()
        }

        override fun updateMessage(message: UiText) {
            setMessage(message)
        }
    }
}

/** 将 EphemeralDuration 映射为 DialogX AutoDismiss（毫秒）。 */
internal fun toDialogXAutoDismissMs(duration: EphemeralDuration): Long {
    // Short is 2 s and Long is 3.5 s; Indefinite gives -1 rather than a duration.
    return when (duration) {
        EphemeralDuration.Short -> 2_000L
        EphemeralDuration.Long -> 3_500L
        EphemeralDuration.Indefinite -> -1L
    }
}
