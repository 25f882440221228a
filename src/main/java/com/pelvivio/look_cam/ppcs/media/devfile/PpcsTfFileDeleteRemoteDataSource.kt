/*
 * Deletes a batch of files from a device's TF card with one request. The device id and paths are
 * trimmed and checked first. A session lease is then opened through DeviceFileSessionOpener, and a
 * single delete request carrying every path goes through the session manager. The lease is closed
 * whether the request returns or throws.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDeleteTfFileItemRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsDeleteTfFileRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

class PpcsTfFileDeleteRemoteDataSource(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager,
) : TfFileDeleteRemoteDataSource {
    companion object {
        private const val TAG = "PpcsTfFileDeleteDS"
    }

    private val sessionBootstrap = DeviceFileSessionOpener(sessionManager)

    override suspend fun deleteTfFiles(
        virtualDeviceId: String,
        password: String,
        remotePaths: List<String>,
    ): DeviceFileOpResult<Unit> {
        val deviceId = virtualDeviceId.trim()
        if (deviceId.isBlank()) {
            return DeviceFileOpResult.Failure(DeviceFileFailureReason.InvalidDevice)
        }
        // Blank entries are dropped, and when none are left the call reports success without
        // opening a session.
        val paths = remotePaths.map { it.trim() }.filter { it.isNotBlank() }
        if (paths.isEmpty()) {
            return DeviceFileOpResult.Success(Unit)
        }

        // If the connection fails, its reason is mapped and returned here, before any lease exists
        // that would need closing.
        val lease = when (val open = sessionBootstrap.connect(deviceId, password)) {
            is DeviceFileSessionOpenResult.Failure -> {
                return DeviceFileOpResult.Failure(open.reason.toDeviceFileFailureReason())
            }
            is DeviceFileSessionOpenResult.Success -> open.lease
        }

        return try {
            val request = PpcsDeleteTfFileRequest(
                count = paths.size,
                items = paths.map { PpcsDeleteTfFileItemRequest(patch = it) },
            )
            sessionManager.deleteTfFileLogged(
                logger = logger,
                tag = TAG,
                deviceId = deviceId,
                request = request,
            ).toDeleteResult()
        } finally {
            // Close errors are swallowed so they cannot replace the delete result or an exception
            // thrown by the request.
            runCatching { lease.close() }
        }
    }
}
