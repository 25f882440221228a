/*
 * Selects which conditions trigger an automatic page refresh, and the stale window length.
 */
package com.pelvivio.look_cam.ui.refresh

data class AutoRefreshPolicy(
    val staleWindowMs: Long,
    val refreshWhenStale: Boolean = true,
    val refreshWhenDirty: Boolean = true,
    val refreshWhenError: Boolean = false,
    val refreshWhenEmpty: Boolean = false,
)
