/*
 * A single-method interface that receives a YUV420p buffer and its size, so it can be passed as a
 * lambda.
 */
package com.pelvivio.look_cam.ppcs.media.live

fun interface YuvRenderTarget {
    fun renderYuv420p(yuv420p: ByteArray, width: Int, height: Int)
}
