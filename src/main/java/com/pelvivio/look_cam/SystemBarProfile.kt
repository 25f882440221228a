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
    val systemBarsBehavior: Int? = null
)
