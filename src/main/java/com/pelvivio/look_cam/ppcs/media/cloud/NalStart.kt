/*
 * Holds two integer positions, start and nextOffset, as an immutable value with structural
 * equality.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

internal data class NalStart(
    val start: Int,
    val nextOffset: Int,
)
