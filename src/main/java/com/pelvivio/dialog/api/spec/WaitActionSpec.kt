package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.UiText

/** wait ダイアログのアクション。 */
public data class WaitActionSpec(
    val label: UiText,
    val onClick: () -> Unit,
)
