/*
 * One queried message record with its location and attached files.
 */
package com.pelvivio.look_cam.network.api.message

/**
 * Defaults are zero, null or empty when no value is supplied.
 */
data class QueryMsgItemDto(
    val id: Long = 0,
    val uploadtime: String? = null,
    val deviceid: String? = null,
    val name: Int = 0,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val list: List<QueryMsgFileDto> = emptyList()
)
