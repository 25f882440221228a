/*
 * Display data for one message row; the image prefetcher reads only firstFileUrl and skips null or
 * blank values.
 */
package com.pelvivio.look_cam.ui.message

import com.pelvivio.look_cam.common.ui.UiText

data class MessageItemUi(
    val id: Long,
    val deviceId: String,
    val deviceAlias: String,
    val typeLabel: UiText,
    val datetime: String,
    val firstFileUrl: String? = null,
)
