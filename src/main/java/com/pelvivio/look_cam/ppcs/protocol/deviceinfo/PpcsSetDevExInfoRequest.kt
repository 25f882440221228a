/*
 * Builds the SetDevExInfo command, which carries optional exposure and gain settings for the
 * camera. Each field is encoded under its SerialName key.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * 相机曝光/增益等参数设置请求。
 */
@Serializable
data class PpcsSetDevExInfoRequest(
    val exposure: Int? = null,
    val shutter: Int? = null,
    @SerialName("AnalogGain")
    val analogGain: Int? = null,
    @SerialName("DigitalGain")
    val digitalGain: Int? = null,
    @SerialName("GainFlag")
    val gainFlag: Int? = null,
    @SerialName("ExGain")
    val exGain: Int? = null,
    @SerialName("MaxAnalog")
    val maxAnalog: Int? = null,
    @SerialName("MinAnalog")
    val minAnalog: Int? = null,
    @SerialName("MaxNumber")
    val maxNumber: Int? = null,
    @SerialName("MinNumber")
    val minNumber: Int? = null,
    @SerialName("ExCompens")
    val exCompens: Int? = null,
) : PpcsJsonCommandRequest {
    /**
     * Declared in the body rather than the constructor, so callers cannot change it. It is written
     * under the cmd key.
     */
    @SerialName("cmd")
    override val commandName: String = "SetDevExInfo"

    /**
     * Keeps the interface's default conversion unchanged.
     */
    override fun toJsonObject(): JSONObject = super.toJsonObject()

    /**
     * Encodes with the shared ppcsCommandJson settings and this class's generated serializer, so
     * the SerialName keys apply.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
