/*
 * Decodes one video list entry; every field is nullable with a null default, so a missing key
 * yields null, and each value goes through a lenient serializer.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientLongSerializer
import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PpcsTfVideoListItemPayload(
    @Serializable(with = PpcsLenientStringSerializer::class)
    val name: String? = null,
    @Serializable(with = PpcsLenientStringSerializer::class)
    val patch: String? = null,
    @SerialName("size")
    @Serializable(with = PpcsLenientLongSerializer::class)
    val sizeBytes: Long? = null,
    @SerialName("time")
    @Serializable(with = PpcsLenientLongSerializer::class)
    val timeSeconds: Long? = null,
)
