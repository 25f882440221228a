/*
 * Holds LED info as decoded from the device, with every field nullable and defaulting to null;
 * each value goes through a lenient int or string serializer. The lowercase device keys such as
 * starttime and twoend map onto camelCase properties.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because each property has a null default, kotlinx.serialization accepts an object that lacks any
 * of these keys and leaves that field null instead of failing.
 */
@Serializable
internal data class PpcsLedInfoPayload(
    @Serializable(with = PpcsLenientIntSerializer::class)
    val control: Int? = null,
    @SerialName("starttime")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val startTime: String? = null,
    @SerialName("endtime")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val endTime: String? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    val flag: Int? = null,
    @SerialName("twotime")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val twoTime: String? = null,
    @SerialName("twoend")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val twoEnd: String? = null,
)
