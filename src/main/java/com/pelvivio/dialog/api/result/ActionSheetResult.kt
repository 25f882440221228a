/*
 * Outcomes of an action sheet: a chosen item with id and index, cancellation, or dismissal.
 */
package com.pelvivio.dialog.api.result

sealed interface ActionSheetResult {
    data class ItemSelected(val itemId: String, val index: Int) : ActionSheetResult
    data object Cancelled : ActionSheetResult
    data object Dismissed : ActionSheetResult
}
