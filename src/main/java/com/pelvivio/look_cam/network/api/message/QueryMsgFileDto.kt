/*
 * One file entry in QueryMsgItemDto.list; Moshi maps key fileurl to fileUrl.
 */
package com.pelvivio.look_cam.network.api.message

import com.squareup.moshi.Json

data class QueryMsgFileDto(
    @Json(name = "fileurl") val fileUrl: String? = null
)
