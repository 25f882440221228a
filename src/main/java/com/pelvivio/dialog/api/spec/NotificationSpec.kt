package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.EphemeralDuration
import com.pelvivio.dialog.api.UiText

/** Spec for ephemeral notifications. */
data class NotificationSpec(
    override val key: String? = null,
    override val presentation: DialogPresentation = DialogPresentation(),
    override val cancelPolicy: CancelPolicy = CancelPolicy.AllowAll,
    val title: UiText? = null,
    val message: UiText,
    val action: ActionSpec? = null,
    val duration: EphemeralDuration = EphemeralDuration.Short
) : DialogSpec
