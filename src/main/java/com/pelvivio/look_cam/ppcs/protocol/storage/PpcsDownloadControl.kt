/*
 * Holds the two control values, start and pause, for downloads.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

object PpcsDownloadControl {

    const val START = 1
    const val PAUSE = 2
}
