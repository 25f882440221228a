/*
 * Describes an alert dialog: the shared DialogSpec fields, a required confirm action, and optional
 * cancel and neutral actions, title, message and custom content.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.UiText

data class AlertSpec(
    override val key: String? = null,
    override val presentation: DialogPresentation = DialogPresentation(),
    override val cancelPolicy: CancelPolicy = CancelPolicy.AllowAll,
    val title: UiText? = null,
    val message: UiText? = null,
    val confirm: ActionSpec,
    val cancel: ActionSpec? = null,
    val neutral: ActionSpec? = null,
    val customContent: CustomContentSpec? = null,
) : DialogSpec
