/*
 * Maps the three lowercase stream keys of a device JSON object to properties, decoding each value
 * through PpcsLenientStringSerializer.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload missing any key still decodes.
 */
@Serializable
internal data class PpcsDevStreamPayload(
  @SerialName("mainstream")
  @Serializable(with = PpcsLenientStringSerializer::class)
  val mainStream: String? = null,
  @SerialName("substream")
  @Serializable(with = PpcsLenientStringSerializer::class)
  val subStream: String? = null,
  @SerialName("threestream")
  @Serializable(with = PpcsLenientStringSerializer::class)
  val threeStream: String? = null,
)
