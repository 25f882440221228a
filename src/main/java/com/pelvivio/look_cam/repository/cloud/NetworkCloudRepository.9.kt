package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.base.repository.BaseRepository
import kotlinx.serialization.Serializable

class NetworkCloudRepository : BaseRepository(), CloudRepository {

    /**
     * Every field defaults to null, so payloads missing any key still decode.
     */
    @Serializable
    private data class CloudVideoMetaPayload(
        val displayName: String? = null,
        val audioExportStatus: String? = null,
        val audioExportFailureMessage: String? = null
    )

    private companion object

}
