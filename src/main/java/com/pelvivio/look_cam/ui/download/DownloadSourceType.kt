/*
 * Lists the two download source kinds, Cloud and Sd, which carry no extra data.
 */
package com.pelvivio.look_cam.ui.download

enum class DownloadSourceType {
    Cloud,
    Sd,
}
