package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.EphemeralDuration
import com.pelvivio.dialog.api.TipKind
import com.pelvivio.dialog.api.UiText

/**
 * tip ダイアログ。
 *
 * @property cancelPolicy 標準は BlockAll。
 */
public data class TipSpec(
    override val key: String? = null,
    override val presentation: DialogPresentation = DialogPresentation(),
    override val cancelPolicy: CancelPolicy = CancelPolicy.BlockAll,
    public val kind: TipKind,
    public val message: UiText,
    public val duration: EphemeralDuration = EphemeralDuration.Short,
) : DialogSpec
