package com.pelvivio.look_cam.ui.more

import com.pelvivio.look_cam.common.ui.UiText

/**
 * 更多页面的单行数据。
 */
internal data class MoreRowUi(
    val label: UiText,
    val iconRes: Int,
    val trailingText: String? = null,
    val onClick: () -> Unit,
    val onLongClick: (() -> Unit)? = null
)
