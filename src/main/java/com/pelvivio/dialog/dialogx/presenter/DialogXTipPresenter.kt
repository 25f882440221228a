/*
 * Shows a DialogX PopTip with a message, an icon chosen by TipKind, and an auto-dismiss time
 * derived from the spec duration. It returns a handle whose show and dismiss act on that same tip.
 */
package com.pelvivio.dialog.dialogx.presenter

import com.kongzue.dialogx.dialogs.PopTip
import com.pelvivio.dialog.api.DialogHandle
import com.pelvivio.dialog.api.TipKind
import com.pelvivio.dialog.api.spec.TipSpec
import com.pelvivio.dialog.dialogx.dialogHandle
import com.pelvivio.dialog.dialogx.resolve
import com.pelvivio.dialog.dialogx.toDialogXAutoDismissMs
import com.pelvivio.dialog.dialogx.toDialogXStyle
import com.pelvivio.dialog.dialogx.toDialogXTheme

// «气泡提示 → DialogX» 的 presenter，读 spec、调 DialogX builder、把 PopTip 包成 DialogHandle。
internal class DialogXTipPresenter {

    fun show(spec: TipSpec): DialogHandle {
        val tip = PopTip.build()
            .setMessage(spec.message.resolve())
            .autoDismiss(toDialogXAutoDismissMs(spec.duration))

        // This when covers every TipKind, so adding a new kind needs a new branch here. Success,
        // Error and Warning each pick the matching built-in PopTip icon.
        when (spec.kind) {
            TipKind.Success -> tip.iconSuccess()
            TipKind.Error -> tip.iconError()
            TipKind.Warning -> tip.iconWarning()
            TipKind.Wait -> Unit  // 等待态不设图标
        }

        spec.presentation.style?.let { tip.setStyle(toDialogXStyle(it)) }
        spec.presentation.theme?.let { tip.setTheme(toDialogXTheme(it)) }

        tip.show()

        return dialogHandle(
            getIsShow = { tip.isShow },
            show = { tip.show() },
            dismiss = { tip.dismiss() },
        )
    }
}
