package com.pelvivio.look_cam

val DarkPreviewSystemBarProfile = SystemBarProfile(
    useDarkIcons = false,
    avoidCutout = false,
    contentFitsSystemWindows = true,
)

/**
 * Keeps light icons and no cutout avoidance, but content is drawn under the system bars.
 */
val DarkPreviewFullscreenSystemBarProfile =
    DarkPreviewSystemBarProfile.copy(contentFitsSystemWindows = false, systemBarsBehavior = 2)

val darkPreviewSystemBarProfile get() = DarkPreviewSystemBarProfile
val darkPreviewFullscreenSystemBarProfile get() = DarkPreviewFullscreenSystemBarProfile
