/*
 * Turns the callback-style Dialogs calls into suspend functions that wait for a single outcome.
 * Each wrapper shows its dialog with an inline listener, and every callback funnels through
 * complete. The callbacks share one AtomicBoolean, so only the first callback resumes the
 * coroutine; if onConfirm fires and onDismiss follows, the result stays Confirmed. Cancelling the
 * waiting coroutine dismisses the dialog through the returned handle.
 */
package com.pelvivio.dialog.api

import com.pelvivio.dialog.api.listener.ActionSheetDialogListener
import com.pelvivio.dialog.api.listener.AlertDialogListener
import com.pelvivio.dialog.api.listener.InputDialogListener
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

/** 挂起扩展：等待 showAlert 结果。 */
suspend fun Dialogs.alert(spec: AlertSpec): AlertResult = suspendCancellableCoroutine { cont ->
  val completed = AtomicBoolean(false)
  val handle = showAlert(
    spec,
    object : AlertDialogListener {
      override fun onConfirm(): Boolean {
        complete(completed, cont) { AlertResult.Confirmed }
        return false
      }

      override fun onCancel(): Boolean {
        complete(completed, cont) { AlertResult.Cancelled }
        return false
      }

      override fun onNeutral(): Boolean {
        complete(completed, cont) { AlertResult.Neutral }
        return false
      }

      override fun onDismiss() {
        complete(completed, cont) { AlertResult.Dismissed }
      }
    },
  )
  // Cancelling the caller closes the dialog. This registration reads handle, so it must come after
  // showAlert returns.
  cont.invokeOnCancellation { handle.dismiss() }
}

/** 挂起扩展：等待 showInput 结果。 */
suspend fun Dialogs.input(
  spec: InputSpec,
  onValidationError: (ValidationMessage) -> Unit = {},
): InputResult = suspendCancellableCoroutine { cont ->
  val completed = AtomicBoolean(false)
  val handle = showInput(
    spec,
    object : InputDialogListener {
      override fun onConfirm(value: String): Boolean {
        // The validator runs inside runBlocking, so this callback's thread waits for it; a
        // non-null message marks the value invalid.
        val msg = runBlocking { spec.field.validator(value) }
        if (msg != null) {
          onValidationError(msg)
          // Returns true without touching completed, so the coroutine stays suspended and a later
          // confirm with a valid value can still resume it.
          return true
        }
        complete(completed, cont) { InputResult.Confirmed(value) }
        return false
      }

      override fun onCancel(): Boolean {
        complete(completed, cont) { InputResult.Cancelled }
        return false
      }

      override fun onDismiss() {
        complete(completed, cont) { InputResult.Dismissed }
      }
    },
  )
  cont.invokeOnCancellation { handle.dismiss() }
}

/** 挂起扩展：等待 showActionSheet 结果。 */
suspend fun Dialogs.actionSheet(spec: ActionSheetSpec): ActionSheetResult = suspendCancellableCoroutine { cont ->
  val completed = AtomicBoolean(false)
  val handle = showActionSheet(
    spec,
    object : ActionSheetDialogListener {
      override fun onItemSelected(itemId: String, index: Int): Boolean {
        complete(completed, cont) { ActionSheetResult.ItemSelected(itemId, index) }
        return false
      }

      override fun onDismiss() {
        complete(completed, cont) { ActionSheetResult.Dismissed }
      }
    },
  )
  cont.invokeOnCancellation { handle.dismiss() }
}

/** 仅首次调用时恢复协程，始终返回 false。 */
private inline fun <T> complete(
  completed: AtomicBoolean,
  continuation: Continuation<in T>,
  result: () -> T,
): Boolean {
  // compareAndSet lets exactly one callback win, even across threads; without it a second resume
  // would throw IllegalStateException.
  if (completed.compareAndSet(false, true)) {
    // The result lambda is evaluated only on the winning call.
    continuation.resume(result())
  }
  return false
}
