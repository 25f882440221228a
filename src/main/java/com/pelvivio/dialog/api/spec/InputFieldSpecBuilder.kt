/*
 * Collects text field settings in mutable properties and copies them unchanged into a new
 * InputFieldSpec on each build call.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.UiText

class InputFieldSpecBuilder {
    var hint: UiText? = null
    var initialValue: String = ""
    var inputType: Int? = null
    var maxLength: Int? = null
    var autoShowKeyboard: Boolean = true

    /** When true, select-all the initial value when the input is shown. */
    var selectAllOnShow: Boolean = false

    /**
     * Default accepts any text by returning null; being suspend, it can only be called from a
     * coroutine.
     */
    var validator: suspend (String) -> ValidationMessage? = { null }

    fun build(): InputFieldSpec = InputFieldSpec(
        hint = hint,
        initialValue = initialValue,
        inputType = inputType,
        maxLength = maxLength,
        autoShowKeyboard = autoShowKeyboard,
        selectAllOnShow = selectAllOnShow,
        validator = validator
    )
}
