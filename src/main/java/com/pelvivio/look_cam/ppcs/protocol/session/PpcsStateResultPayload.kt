/*
 * Decoding target for replies with optional state and result codes, where an absent key leaves its
 * field null.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer

import kotlinx.serialization.Serializable

@Serializable
data class PpcsStateResultPayload(
    @Serializable(with = PpcsLenientIntSerializer::class)
    val state: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    val result: Int? = null,
)
