/*
 * Names the negative connect error codes that PpcsSessionErrorMapper sorts into session states.
 */
package com.pelvivio.look_cam.ppcs.session

/** 与连接相关的错误码。 */
object PpcsSessionErrors {
    const val TIME_OUT = -3
    const val INVALID_ID = -4
    /**
     * The mapper has no branch for this code, so it ends up as Offline.
     */
    const val INVALID_PARAMETER = -5
    const val DEVICE_NOT_ONLINE = -6
    const val INVALID_PREFIX = -8
    const val REMOTE_SITE_BUFFER_FULL = -15
    const val USER_CONNECT_BREAK = -19
}
