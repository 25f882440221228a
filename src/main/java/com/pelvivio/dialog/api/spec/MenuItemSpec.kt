package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.UiText

/** Spec for a single item in a menu. */
data class MenuItemSpec(
    val id: String,
    val label: UiText,
    val enabled: Boolean = true
)
