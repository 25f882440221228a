/*
 * Holds the state codes that a DownloadFile reply may carry.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

object PpcsDownloadState {

    const val SUCCESS = 0
    const val LEGACY_ACCEPTED = 1
    const val FILE_NOT_FOUND = 2
    const val FAILED = -1
}
