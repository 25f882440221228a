/*
 * Holds one page of a TF video list decoded by kotlinx.serialization, with every numeric field
 * read through PpcsLenientIntSerializer.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent numeric keys become null, and a missing "value" key gives an empty items list.
 */
@Serializable
internal data class PpcsTfVideoListPayload(
    @Serializable(with = PpcsLenientIntSerializer::class)
    val page: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    val count: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    val allCount: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    val result: Int? = null,
    @SerialName("value")
    val items: List<PpcsTfVideoListItemPayload> = emptyList(),
)
