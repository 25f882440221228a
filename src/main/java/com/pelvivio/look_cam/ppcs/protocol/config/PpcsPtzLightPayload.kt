/*
 * Raw GetPTZLight payload. Both fields are optional and use PpcsLenientIntSerializer, and
 * autoCloseSeconds is read from the autoClose key.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PpcsPtzLightPayload(
    @Serializable(with = PpcsLenientIntSerializer::class) val value: Int? = null,
    @SerialName("autoClose") @Serializable(with = PpcsLenientIntSerializer::class) val autoCloseSeconds: Int? = null,
)
