/*
 * Holds a decoded video-settings message with six optional integer fields, each read through
 * PpcsLenientIntSerializer; a key missing from the input leaves its field null.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import kotlinx.serialization.Serializable

/**
 * Marked internal, so only code in the same module can use this shape.
 */
@Serializable
internal data class PpcsDevVideoInfoPayload(
    @Serializable(with = PpcsLenientIntSerializer::class) val brightness: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class) val contrast: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class) val stream: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class) val hue: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class) val saturation: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class) val rate: Int? = null,
)
