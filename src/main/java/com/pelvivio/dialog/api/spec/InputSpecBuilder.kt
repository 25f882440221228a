/*
 * Accumulates the settings of a text input dialog and turns them into an InputSpec. Plain
 * properties are set directly; the field and the two buttons go through helper calls, each
 * replacing any earlier value, and build checks that a confirm action was set.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.ActionRole
import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.asUiText

/** Builder for [InputSpec]. */
class InputSpecBuilder {
    var key: String? = null
    var presentation: DialogPresentation = DialogPresentation()
    var cancelPolicy: CancelPolicy = CancelPolicy.AllowAll
    var title: UiText? = null
    var message: UiText? = null
    /**
     * Starts as a default field, so build works even when field is never called.
     */
    private var field: InputFieldSpec = InputFieldSpec()
    private var confirm: ActionSpec? = null
    private var cancel: ActionSpec? = null
    var maskColor: Int? = null

    /**
     * Each call builds a fresh field spec, discarding settings from an earlier call.
     */
    fun field(block: InputFieldSpecBuilder.() -> Unit) {
        field = InputFieldSpecBuilder().apply(block).build()
    }

    fun confirm(id: String, label: String, role: ActionRole = ActionRole.Preferred) {
        confirm(id, label.asUiText(), role)
    }

    fun confirm(id: String, label: UiText, role: ActionRole = ActionRole.Preferred) {
        confirm = ActionSpec(id = id, label = label, role = role)
    }

    fun cancel(id: String, label: String, role: ActionRole = ActionRole.Default) {
        cancel(id, label.asUiText(), role)
    }

    fun cancel(id: String, label: UiText, role: ActionRole = ActionRole.Default) {
        cancel = ActionSpec(id = id, label = label, role = role)
    }

    /**
     * Throws IllegalArgumentException if neither confirm overload ran; cancel may stay null.
     */
    fun build(): InputSpec = InputSpec(
        key = key,
        presentation = presentation,
        cancelPolicy = cancelPolicy,
        title = title,
        message = message,
        field = field,
        confirm = requireNotNull(confirm) { "InputSpec.confirm is required" },
        cancel = cancel,
        maskColor = maskColor
    )
}
