/*
 * Selects how wrapCustomContentDialogView sizes custom dialog content.
 */
package com.pelvivio.look_cam.ui.dialog

enum class CustomContentDialogWidthPolicy {
    PlatformDefault,
    WrapContentCompact,
    WrapContentMedium
}
