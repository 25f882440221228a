/*
 * Shows a DialogX WaitDialog with a resolved message and returns a WaitHandle that can also
 * replace that message later. The cancel policy is applied before show(). The action text view is
 * set up in an onShow hook, so a re-show through the handle sets it up again from the same spec.
 */
package com.pelvivio.dialog.dialogx.presenter

import android.view.View
import android.widget.TextView
import com.kongzue.dialogx.dialogs.WaitDialog
import com.pelvivio.dialog.api.WaitHandle
import com.pelvivio.dialog.api.spec.WaitSpec
import com.pelvivio.dialog.dialogx.R
import com.pelvivio.dialog.dialogx.resolve
import com.pelvivio.dialog.dialogx.toCancelability
import com.pelvivio.dialog.dialogx.toDialogXStyle
import com.pelvivio.dialog.dialogx.toDialogXTheme
import com.pelvivio.dialog.dialogx.waitHandle

// 「等待框 → DialogX」 的 presenter。WaitDialog 主体结构由 DialogX 渲染（图标 + 文案），这里处理
// 三件事：cancelPolicy 拦截、onShow 钩子注入 action 文本、返 WaitHandle 让调用方动态改文案。
internal class DialogXWaitPresenter {

    fun show(spec: WaitSpec): WaitHandle {
        val dialog = WaitDialog.build()
            .setMessageContent(spec.message.resolve())

        spec.presentation.style?.let { dialog.setStyle(toDialogXStyle(it)) }
        spec.presentation.theme?.let { dialog.setTheme(toDialogXTheme(it)) }

        // cancelPolicy → (cancelable, 返回键/背景点击拦截)。
        val cancel = spec.cancelPolicy.toCancelability()
        dialog.setCancelable(cancel.cancelable)
        if (cancel.interceptBack) {
            dialog.setOnBackPressedListener { false }
        }
        if (cancel.interceptMask) {
            dialog.setOnBackgroundMaskClickListener { _, _ -> true }
        }

        // action：onShow 里 findViewById 注入文本 + 回调绑定；无 action 时显式 GONE + null listener。
        dialog.onShow {
            (it.dialogView?.findViewById<TextView>(R.id.dialogx_wait_action))?.let { view ->
                val action = spec.action
                // The no-action branch clears both the visibility and the click listener, so a
                // view that held an earlier action keeps no visible text or click target.
                if (action == null) {
                    view.visibility = View.GONE
                    view.setOnClickListener(null)
                } else {
                    view.visibility = View.VISIBLE
                    view.text = action.label.resolve()
                    view.setOnClickListener { action.onClick() }
                }
            }
        }

        dialog.show()

        // 关闭走 doDismiss()。
        return waitHandle(
            getIsShow = { dialog.isShow },
            show = { dialog.show() },
            dismiss = { dialog.doDismiss() },
            setMessage = { message -> dialog.setMessageContent(message.resolve()) },
        )
    }
}
