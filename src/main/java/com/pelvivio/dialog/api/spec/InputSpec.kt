package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.UiText

/** Spec for text input dialogs. */
data class InputSpec(
    override val key: String? = null,
    override val presentation: DialogPresentation = DialogPresentation(),
    override val cancelPolicy: CancelPolicy = CancelPolicy.AllowAll,
    val title: UiText? = null,
    val message: UiText? = null,
    val field: InputFieldSpec,
    val confirm: ActionSpec,
    val cancel: ActionSpec? = null,
    val maskColor: Int? = null
) : DialogSpec
