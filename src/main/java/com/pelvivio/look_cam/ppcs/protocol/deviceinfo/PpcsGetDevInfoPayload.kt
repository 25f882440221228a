/*
 * Decodes and encodes the key/value payload of a device-info message as one data class. Every
 * property is nullable with a null default, so an absent key yields null instead of a decoding
 * failure. Each string field goes through PpcsLenientStringSerializer and each integer field
 * through PpcsLenientIntSerializer, so their handling of raw values decides what lands here.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the wire keys to readable names, and is required for keys such as "4G" that
 * start with a digit and so cannot be Kotlin identifiers. The iccid and imei properties carry no
 * SerialName, so their wire keys are "iccid" and "imei". With the default Json settings,
 * properties still null are left out when encoding.
 */
@Serializable
data class PpcsGetDevInfoPayload(
    @SerialName("id")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val deviceId: String? = null,
    @SerialName("wifissid")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val wifiSsid: String? = null,
    @SerialName("wifipwd")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val wifiPassword: String? = null,
    @SerialName("wifisig")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val wifiSignal: Int? = null,
    @SerialName("ver")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val firmwareVersion: String? = null,
    @SerialName("4G")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val fourGState: Int? = null,
    @SerialName("4GHotspot")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val fourGHotspotState: Int? = null,
    @SerialName("4Gssid")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val fourGSsid: String? = null,
    @SerialName("4Gpwd")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val fourGPassword: String? = null,
    @SerialName("4Gsig")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val fourGSignal: Int? = null,
    @SerialName("ip")
    @Serializable(with = PpcsLenientStringSerializer::class)
    val ipAddress: String? = null,
    @SerialName("lock")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val lockState: Int? = null,
    @Serializable(with = PpcsLenientStringSerializer::class)
    val iccid: String? = null,
    @Serializable(with = PpcsLenientStringSerializer::class)
    val imei: String? = null,
    @SerialName("ledstatus")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val ledStatus: Int? = null,
    @SerialName("lightstatus")
    @Serializable(with = PpcsLenientIntSerializer::class)
    val lightStatus: Int? = null,
)
