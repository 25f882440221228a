package com.pelvivio.look_cam.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes

/**
 * 底部导航单项定义：所属 Tab、菜单 id、图标与标题资源。
 */
data class LookCamBottomNavItemSpec(
    val tab: LookCamTopLevelTab,
    @param:IdRes val itemId: Int,
    @param:DrawableRes val iconRes: Int,
    @param:StringRes val titleRes: Int,
)
