/*
 * Holds the ModifyPwd reply's result, read through the lenient integer serializer and null when
 * the key is absent.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class PpcsModifyPwdPayload(
    @Serializable(with = PpcsLenientIntSerializer::class)
    val result: Int? = null,
)
