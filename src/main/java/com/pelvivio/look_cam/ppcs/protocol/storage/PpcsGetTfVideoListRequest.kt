/*
 * Builds the GetTfVideoList command for a page of video listings, holding the page number and the
 * number of items to return, and turns it into JSON text.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsGetTfVideoListRequest(
    val page: Int,
    val count: Int
) : PpcsJsonCommandRequest {
    /**
     * The JSON name for the command is cmd, and its value is always GetTfVideoList.
     */
    @SerialName("cmd") override val commandName: String = "GetTfVideoList"

    /**
     * Encodes through the shared ppcsCommandJson settings, so key handling comes from that
     * configuration.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
