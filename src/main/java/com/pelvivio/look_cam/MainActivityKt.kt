/*
 * Provides two system bar profiles for dark preview screens. The fullscreen one copies the first
 * but lets content draw under the bars and sets a systemBarsBehavior value.
 */
package com.pelvivio.look_cam

val darkPreviewSystemBarProfile = SystemBarProfile(
    useDarkIcons = false,
    avoidCutout = false,
    contentFitsSystemWindows = true,
)

val darkPreviewFullscreenSystemBarProfile =
    darkPreviewSystemBarProfile.copy(contentFitsSystemWindows = false, systemBarsBehavior = 2)
