/*
 * Describes a wait dialog as a DialogSpec, holding a required message and at most one optional
 * action.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.UiText

/**
 * Leaving action null gives a spec with a message and no action.
 */
public data class WaitSpec(
    override val key: String? = null,
    override val presentation: DialogPresentation = DialogPresentation(),
    // 標準はBlockAll
    override val cancelPolicy: CancelPolicy = CancelPolicy.BlockAll,
    val message: UiText,
    val action: WaitActionSpec? = null,
) : DialogSpec
