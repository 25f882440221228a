/*
 * Settings for one text input field; the suspend validator returns a ValidationMessage or null,
 * and the default validator always returns null.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.UiText

data class InputFieldSpec(
    val hint: UiText? = null,
    val initialValue: String = "",
    val inputType: Int? = null,
    val maxLength: Int? = null,
    val autoShowKeyboard: Boolean = true,
    val selectAllOnShow: Boolean = false,
    val validator: suspend (String) -> ValidationMessage? = { null }
)
