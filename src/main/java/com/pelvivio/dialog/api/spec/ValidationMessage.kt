package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.UiText

/** バリデーションメッセージ。 */
public data class ValidationMessage(
    public val text: UiText,
)
