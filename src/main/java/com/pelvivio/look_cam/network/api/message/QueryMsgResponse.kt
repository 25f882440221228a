/*
 * Body returned by queryMsg: a return code plus message items.
 */
package com.pelvivio.look_cam.network.api.message

data class QueryMsgResponse(
    val retCode: Int = -1,
    val data: List<QueryMsgItemDto> = emptyList()
)
