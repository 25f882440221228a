/*
 * Collects alert dialog settings in mutable properties and turns them into an immutable AlertSpec
 * through build. Callers set the key, presentation, cancel policy, texts and custom content
 * directly, and set the three buttons through paired overloads that take either a plain String or
 * a UiText; confirm must be set before build.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.ActionRole
import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.asUiText

class AlertSpecBuilder {
    var key: String? = null
    var presentation: DialogPresentation = DialogPresentation()
    var cancelPolicy: CancelPolicy = CancelPolicy.AllowAll

    var title: UiText? = null
    var message: UiText? = null

    /**
     * The buttons are private, so they can only be set through the overloads; calling one again
     * replaces the earlier action.
     */
    private var confirm: ActionSpec? = null
    private var cancel: ActionSpec? = null
    private var neutral: ActionSpec? = null

    var customContent: CustomContentSpec? = null

    fun confirm(id: String, label: String, role: ActionRole = ActionRole.Preferred) { confirm = ActionSpec(id, label.asUiText(), role) }
    fun confirm(id: String, label: UiText, role: ActionRole = ActionRole.Preferred) { confirm = ActionSpec(id, label, role) }
    fun cancel(id: String, label: String, role: ActionRole = ActionRole.Default) { cancel = ActionSpec(id, label.asUiText(), role) }
    fun cancel(id: String, label: UiText, role: ActionRole = ActionRole.Default) { cancel = ActionSpec(id, label, role) }
    fun neutral(id: String, label: String, role: ActionRole = ActionRole.Default) { neutral = ActionSpec(id, label.asUiText(), role) }
    fun neutral(id: String, label: UiText, role: ActionRole = ActionRole.Default) { neutral = ActionSpec(id, label, role) }

    /**
     * Throws IllegalArgumentException when confirm was never set; cancel, neutral, title, message
     * and customContent may stay null and pass through unchanged.
     */
    fun build(): AlertSpec {
        return AlertSpec(
            key = key,
            presentation = presentation,
            cancelPolicy = cancelPolicy,
            title = title,
            message = message,
            confirm = requireNotNull(confirm) { "AlertSpec.confirm is required" },
            cancel = cancel,
            neutral = neutral,
            customContent
        )
    }
}
