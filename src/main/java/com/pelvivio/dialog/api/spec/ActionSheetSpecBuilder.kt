/*
 * Collects action sheet settings in mutable properties and menu items through the item overloads,
 * then build turns them into an ActionSheetSpec whose defaults match that class's constructor.
 * Items keep the order of the item calls.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.asUiText

class ActionSheetSpecBuilder {

    var key: String? = null
    var presentation: DialogPresentation = DialogPresentation()
    var cancelPolicy: CancelPolicy = CancelPolicy.AllowAll
    var maskColor: Int? = null
    var title: UiText? = null
    var message: UiText? = null
    /**
     * Kept private so items can only be added through item; duplicate ids are accepted.
     */
    private val items = mutableListOf<MenuItemSpec>()
    var selectionMode: SelectionMode = SelectionMode.SingleImmediate
    var selectedIndex: Int? = null
    var cancelLabel: UiText? = null

    fun item(id: String, label: String, enabled: Boolean = true) {
        items += MenuItemSpec(id, label.asUiText(), enabled)
    }

    fun item(id: String, label: UiText, enabled: Boolean = true) {
        items += MenuItemSpec(id, label, enabled)
    }

    /**
     * toList copies the items, so later item calls leave already built specs unchanged.
     */
    fun build(): ActionSheetSpec = ActionSheetSpec(
        key = key,
        presentation = presentation,
        cancelPolicy = cancelPolicy,
        maskColor = maskColor,
        title = title,
        message = message,
        items = items.toList(),
        selectionMode = selectionMode,
        selectedIndex = selectedIndex,
        cancelLabel = cancelLabel,
    )
}
