/*
 * Builds and shows a DialogX bottom menu from an ActionSheetSpec, passes item clicks and the first
 * dismissal to the listener, and returns a handle over that same menu. Items, title, message,
 * cancel label, selection, selection mode, mask colour, style, theme and cancel policy are all
 * applied before show() is called, so the handle only re-shows or dismisses an instance that is
 * already configured.
 */
package com.pelvivio.dialog.dialogx.presenter

import com.kongzue.dialogx.dialogs.BottomDialog
import com.kongzue.dialogx.dialogs.BottomMenu
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.pelvivio.dialog.api.DialogHandle
import com.pelvivio.dialog.api.listener.ActionSheetDialogListener
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.SelectionMode
import com.pelvivio.dialog.dialogx.dialogHandle
import com.pelvivio.dialog.dialogx.resolve
import com.pelvivio.dialog.dialogx.toCancelability
import com.pelvivio.dialog.dialogx.toDialogXStyle
import com.pelvivio.dialog.dialogx.toDialogXTheme
import java.util.concurrent.atomic.AtomicBoolean

internal class DialogXActionSheetPresenter {
    fun show(spec: ActionSheetSpec, listener: ActionSheetDialogListener): DialogHandle {
        // The lifecycle callback shares this flag across every showing of the menu, so
        // listener.onDismiss fires only once even if the handle re-shows the menu and it is
        // dismissed again.
        val dismissOnce = AtomicBoolean(false)
        val menu = BottomMenu
            .build()
            .setMenuList(spec.items.map { it.label.resolve() }.toTypedArray())
            .setOnMenuItemClickListener { _, _, index ->
                val item = spec.items[index]
                // A disabled item takes the click and returns true without telling the listener;
                // for an enabled item, the listener's return value becomes the click result.
                if (!item.enabled) {
                    return@setOnMenuItemClickListener true
                }
                listener.onItemSelected(item.id, index)
            }
            .setDialogLifecycleCallback(
                object : DialogLifecycleCallback<BottomDialog>() {
                    override fun onDismiss(dialog: BottomDialog) {
                        super.onDismiss(dialog)
                        if (dismissOnce.compareAndSet(false, true)) {
                            listener.onDismiss()
                        }
                    }
                },
            )

        spec.title?.let { menu.setTitle(it.resolve()) }
        spec.message?.let { menu.setMessage(it.resolve()) }
        spec.cancelLabel?.let { menu.setCancelButton(it.resolve()) }

        // Out-of-range indexes are dropped: with three items, a selectedIndex of 5 or -1 sets no
        // selection.
        spec.selectedIndex
            ?.takeIf { it in spec.items.indices }
            ?.let { index -> menu.setSelection(index) }

        // SingleImmediate keeps DialogX's default menu behaviour, so nothing is set for it.
        when (spec.selectionMode) {
            SelectionMode.SingleImmediate -> Unit
            SelectionMode.SingleConfirm -> menu.setSingleSelection()
            SelectionMode.MultiConfirm -> menu.setMultiSelection()
        }

        spec.maskColor?.let { menu.setMaskColor(it) }
        spec.presentation.style?.let { menu.setStyle(toDialogXStyle(it)) }
        spec.presentation.theme?.let { menu.setTheme(toDialogXTheme(it)) }

        val cancelability = spec.cancelPolicy.toCancelability()
        menu.setCancelable(cancelability.cancelable)
        // These handlers are installed only when the cancel policy asks for interception;
        // otherwise DialogX's default back and mask handling stays in place.
        if (cancelability.interceptBack) {
            menu.setOnBackPressedListener { false }
        }
        if (cancelability.interceptMask) {
            menu.setOnBackgroundMaskClickListener { _, _ -> true }
        }

        // The handle's show shows this same menu instance again and does not build a new
        // one.
        menu.show()
        return dialogHandle(
            getIsShow = { menu.isShow },
            show = { menu.show() },
            dismiss = { menu.dismiss() },
        )
    }
}
