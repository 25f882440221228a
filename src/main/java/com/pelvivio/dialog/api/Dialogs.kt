/*
 * Contract that shows each dialog kind from a spec object. Alert, input, action sheet and custom
 * dialogs also take a listener that defaults to that listener's None object, while tip,
 * notification and wait take only a spec. Each call returns a handle, and wait returns a
 * WaitHandle instead of a DialogHandle.
 */
package com.pelvivio.dialog.api

import com.pelvivio.dialog.api.listener.ActionSheetDialogListener
import com.pelvivio.dialog.api.listener.AlertDialogListener
import com.pelvivio.dialog.api.listener.CustomDialogListener
import com.pelvivio.dialog.api.listener.InputDialogListener
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.CustomDialogSpec
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.NotificationSpec
import com.pelvivio.dialog.api.spec.TipSpec
import com.pelvivio.dialog.api.spec.WaitSpec

/** 业务-领域统一对话框契约。 */
interface Dialogs {
  /**
   * The suspend alert wrapper passes its own listener here and reads the outcome from its
   * callbacks.
   */
  fun showAlert(spec: AlertSpec, listener: AlertDialogListener = AlertDialogListener.None): DialogHandle
  fun showInput(spec: InputSpec, listener: InputDialogListener = InputDialogListener.None): DialogHandle
  fun showActionSheet(spec: ActionSheetSpec, listener: ActionSheetDialogListener = ActionSheetDialogListener.None): DialogHandle
  fun showCustom(spec: CustomDialogSpec, listener: CustomDialogListener = CustomDialogListener.None): DialogHandle
  fun showTip(spec: TipSpec): DialogHandle
  fun showNotification(spec: NotificationSpec): DialogHandle
  fun showWait(spec: WaitSpec): WaitHandle
}
