/*
 * Serializable item that names one file to delete, sent under the JSON key "patch".
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsDeleteTfFileItemRequest(
    @SerialName("patch") val patch: String,
)
