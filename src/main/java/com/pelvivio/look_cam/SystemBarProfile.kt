package com.pelvivio.look_cam

/**
 * Every field defaults to null, so a profile can set any subset.
 */
data class SystemBarProfile(
    val lightStatusBars: Boolean? = null,
    val lightNavigationBars: Boolean? = null,
    val statusBarColor: Int? = null,
    val navigationBarColor: Int? = null,
    val systemBarsVisible: Boolean? = null,
    val systemBarsBehavior: Int? = null,
    /** Dark icons: light status and navigation bar appearance, unless those are set themselves. */
    val useDarkIcons: Boolean? = null,
    /** True keeps content out of the display cutout. */
    val avoidCutout: Boolean? = null,
    /** True lays content out inside the system bars; false draws it under them (edge to edge). */
    val contentFitsSystemWindows: Boolean? = null
)
