/*
 * Holds the raw GetCloseTime fields as read from JSON; each goes through the lenient int
 * serializer and defaults to null when its key is absent, so no field is required.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class PpcsCloseTimePayload(
    @Serializable(with = PpcsLenientIntSerializer::class)
    val values: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    val state: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    val result: Int? = null,
)
