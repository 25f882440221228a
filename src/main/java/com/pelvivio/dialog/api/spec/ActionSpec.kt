/*
 * Describes one dialog button by id and label, with role defaulting to Default.
 */
package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.ActionRole
import com.pelvivio.dialog.api.UiText

data class ActionSpec(
    val id: String,
    val label: UiText,
    val role: ActionRole = ActionRole.Default,
)
