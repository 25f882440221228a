package com.pelvivio.look_cam.ppcs.protocol

import org.json.JSONObject

/**
 * Command that renders itself as JSON text, where the default toJsonObject parses that text back
 * into a JSONObject.
 */
interface PpcsJsonCommandRequest {
    val commandName: String

    fun toJsonString(): String

    fun toJsonObject(): JSONObject = JSONObject(toJsonString())
}
