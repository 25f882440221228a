/*
 * Pairs an optional theme and an optional style, both null by default.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.DialogStyle
import com.pelvivio.dialog.api.DialogTheme

data class DialogPresentation(
    val theme: DialogTheme? = null,
    val style: DialogStyle? = null
)
