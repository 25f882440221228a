/*
 * Declares a suspending deletion of TF-card files on one device, given their remote paths.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

interface TfFileDeleteRemoteDataSource {
    suspend fun deleteTfFiles(
        virtualDeviceId: String,
        password: String,
        remotePaths: List<String>
    ): DeviceFileOpResult<Unit>
}
