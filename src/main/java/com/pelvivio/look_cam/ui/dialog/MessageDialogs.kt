/*
 * Suspending helpers on Dialogs that build a spec from string resources, wait for the user's
 * answer and reduce the result to a plain value: a Boolean for the delete confirmation, and a
 * nullable index for the device filter sheet.
 */
package com.pelvivio.look_cam.ui.dialog

import android.content.Context

import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R

suspend fun Dialogs.confirmMessageDelete(context: Context): Boolean {
    val result = alert(
        AlertSpec {
            title = context.getString(R.string.message_delete_confirm_title).asUiText()
            message = context.getString(R.string.message_delete_confirm_message).asUiText()
            confirm(id = "delete", label = context.getString(R.string.media_delete))
            cancel(id = "cancel", label = context.getString(R.string.global_cancel))
        },
    )
    // Only AlertResult.Confirmed counts as yes, and any other result gives false.
    return result == AlertResult.Confirmed
}

/**
 * 返回被选中项的下标；未选择时为 null。
 */
suspend fun Dialogs.selectMessageDeviceFilter(
    context: Context,
    labels: List<String>,
    selectedIndex: Int,
): Int? {
    val result = actionSheet(
        ActionSheetSpec {
            title = context.getString(R.string.media_filter_select_device).asUiText()
            // The receiver's property is set from the parameter of the same name, so this is
            // needed to tell them apart.
            this.selectedIndex = selectedIndex
            cancelLabel = context.getString(R.string.global_cancel).asUiText()
            // Each item id is its position as a string, so the first label gets id "0".
            labels.forEachIndexed { index, label ->
                item(id = index.toString(), label = label)
            }
        },
    )
    // The as? cast gives null for any result that is not ItemSelected.
    return (result as? ActionSheetResult.ItemSelected)?.index
}
