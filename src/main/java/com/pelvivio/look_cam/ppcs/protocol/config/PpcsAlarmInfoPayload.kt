/*
 * Models a set of alarm settings for kotlinx.serialization, binding each short wire key to a
 * Kotlin property and passing every value through PpcsLenientIntSerializer or
 * PpcsLenientStringSerializer according to whether the property is an Int or a String.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so a key missing from the input decodes to null.
 * Kotlin names differ from the wire keys: timeEnabled reads "time" and intervalSeconds reads
 * "goptime". Properties can be renamed, but each SerialName must stay the same.
 */
@Serializable
data class PpcsAlarmInfoPayload(
    @SerialName("flag")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val flag: Int? = null,
    @SerialName("time")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val timeEnabled: Int? = null,
    @SerialName("starttime")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val startTime: String? = null,
    @SerialName("endtime")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val endTime: String? = null,
    @SerialName("twotime")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val twoTime: String? = null,
    @SerialName("twoend")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val twoEnd: String? = null,
    @SerialName("audio")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val audioEnabled: Int? = null,
    @SerialName("putalarm")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val pushEnabled: Int? = null,
    @SerialName("osd")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val osdEnabled: Int? = null,
    @SerialName("goptime")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val intervalSeconds: Int? = null,
    @SerialName("sensitivity")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val sensitivity: Int? = null
)
