/*
 * Declares a suspending download of one TF-card file into an OutputStream from a start offset. The
 * caller supplies a cancellation check and a progress callback.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import java.io.OutputStream

interface TfFileDownloadRemoteDataSource {
    suspend fun downloadTfFile(
        virtualDeviceId: String,
        password: String,
        remotePath: String,
        startPos: Long,
        totalBytes: Long,
        output: OutputStream,
        isCanceled: () -> Boolean,
        onProgress: (Long) -> Unit
    ): DeviceFileOpResult<Unit>
}
