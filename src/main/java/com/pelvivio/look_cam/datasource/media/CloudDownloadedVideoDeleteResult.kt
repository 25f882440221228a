/*
 * Holds a deletion outcome and lists the files that could not be removed.
 */
package com.pelvivio.look_cam.datasource.media

import java.io.File

data class CloudDownloadedVideoDeleteResult(
    val isSuccess: Boolean,
    val failedFiles: List<File> = emptyList(),
)
