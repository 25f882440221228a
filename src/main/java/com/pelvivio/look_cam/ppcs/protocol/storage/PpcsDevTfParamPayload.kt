/*
 * Describes a device's storage parameters as decoded from JSON, with each JSON key mapped to a
 * Kotlin property whose name carries its unit, such as megabytes or seconds. Every field is a
 * nullable Int read through PpcsLenientIntSerializer and defaults to null, so a missing key leaves
 * that property null rather than failing the decode.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PpcsDevTfParamPayload(
    @Serializable(with = PpcsLenientIntSerializer::class)
    val state: Int? = null,
    @SerialName("totalSpace")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val totalSpaceMb: Int? = null,
    @SerialName("freeSpace")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val freeSpaceMb: Int? = null,
    @SerialName("openRes")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val openResEnabled: Int? = null,
    @SerialName("alarmRes")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val alarmResEnabled: Int? = null,
    @SerialName("loopRes")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val loopResEnabled: Int? = null,
    @SerialName("audio")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val audioEnabled: Int? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    val videoRes: Int? = null,
    @SerialName("videoCycle")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val videoCycleSeconds: Int? = null,
)
