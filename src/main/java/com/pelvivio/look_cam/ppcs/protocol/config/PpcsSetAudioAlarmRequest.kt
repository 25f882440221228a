/*
 * Describes the SetAudioAlarm command: two integer fields plus a fixed command name, encoded to
 * JSON text through the shared ppcsCommandJson instance.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * `cmd: "SetAudioAlarm"` request with the fields `control` and `sensitivity`.
 */
@Serializable
data class PpcsSetAudioAlarmRequest(
    val control: Int,
    val sensitivity: Int,
) : PpcsJsonCommandRequest {
    /**
     * Encoded under the key cmd instead of commandName; the value is fixed and cannot be passed to
     * the constructor.
     */
    @SerialName("cmd")
    override val commandName: String = "SetAudioAlarm"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    /**
     * Uses this class's generated serializer, so the JSON keys are cmd, control and sensitivity.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
