/*
 * Holds the per-slot settings that each FeedAdSlotController is built with.
 */
package com.pelvivio.look_cam.ads

data class FeedAdSlotConfig(
    val tag: String,
    val adUnitId: String,
    val enableNoFillRetry: Boolean,
    val logEnvironment: Boolean
)
