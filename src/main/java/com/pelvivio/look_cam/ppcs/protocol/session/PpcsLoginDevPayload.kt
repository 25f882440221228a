package com.pelvivio.look_cam.ppcs.protocol.session

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Device capability reported by the camera login command. */
@Serializable
data class PpcsLoginDevPayload(
    @Serializable(with = PpcsLenientIntSerializer::class) val result: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class) val connectNum: Int? = null,
    @SerialName("devtype") @Serializable(with = PpcsLenientStringSerializer::class) val deviceType: String? = null,
    @Serializable(with = PpcsLenientIntSerializer::class) val audioType: Int? = null,
    @SerialName("SampleRate") @Serializable(with = PpcsLenientIntSerializer::class) val sampleRate: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class) val time: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class) val timeStatus: Int? = null,
    @SerialName("csType") @Serializable(with = PpcsLenientIntSerializer::class) val cloudStorageType: Int? = null,
)
