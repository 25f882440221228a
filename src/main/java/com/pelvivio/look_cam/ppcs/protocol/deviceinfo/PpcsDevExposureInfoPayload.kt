package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Device exposure info payload. Every field is optional and is decoded
 * leniently as an integer.
 */
@Serializable
data class PpcsDevExposureInfoPayload(
    @Serializable(with = PpcsLenientIntSerializer::class)
    val exposure: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    val shutter: Int? = null,
    @SerialName("AnalogGain")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val analogGain: Int? = null,
    @SerialName("DigitalGain")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val digitalGain: Int? = null,
    @SerialName("GainFlag")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val gainFlag: Int? = null,
    @SerialName("ExGain")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val exGain: Int? = null,
    @SerialName("MaxAnalog")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val maxAnalog: Int? = null,
    @SerialName("MinAnalog")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val minAnalog: Int? = null,
    @SerialName("MaxNumber")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val maxNumber: Int? = null,
    @SerialName("MinNumber")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val minNumber: Int? = null,
    @SerialName("ExCompens")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val exCompens: Int? = null,
)
