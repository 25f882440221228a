/*
 * Holds a title together with integer stream and level values.
 */
package com.pelvivio.look_cam.ppcs.media.live

data class LiveStreamOption(
    val title: String,
    val stream: Int,
    val level: Int
)
