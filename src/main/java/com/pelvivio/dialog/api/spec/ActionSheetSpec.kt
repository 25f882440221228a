package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.UiText

/**
 * 底部操作表（Action Sheet）弹窗的规格。
 *
 *
 * 与 AlertSpec 平级，共用 DialogSpec 的 key / presentation 等通用字段。
 */
data class ActionSheetSpec(
    override val key: String? = null,
    override val presentation: DialogPresentation = DialogPresentation(),
    override val cancelPolicy: CancelPolicy = CancelPolicy.AllowAll,
    /** 操作表特有：背景遮罩色 */
    val maskColor: Int? = null,
    val title: UiText? = null,
    val message: UiText? = null,
    val items: List<MenuItemSpec>,
    val selectionMode: SelectionMode = SelectionMode.SingleImmediate,
    val selectedIndex: Int? = null,
    val cancelLabel: UiText? = null,
) : DialogSpec
