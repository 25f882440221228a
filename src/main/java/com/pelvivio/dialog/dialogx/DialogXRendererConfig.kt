package com.pelvivio.dialog.dialogx

import com.pelvivio.dialog.api.DialogTheme

/**
 * DialogX 渲染器配置。
 */
data class DialogXRendererConfig(
    /** Tip 主题覆盖，null 表示不覆盖 */
    val tipTheme: DialogTheme? = null,
    /** 对话框最大宽度（像素），null 不覆盖 */
    val dialogMaxWidthPx: Int? = null,
    /** 背景颜色 ARGB */
    val backgroundColor: Int? = null,
    /** 底部菜单文字大小（sp） */
    val bottomMenuTextSizeSp: Int? = null,
    /** Tip Toast 背景颜色 ARGB */
    val tipBackgroundColor: Int? = null,
    /** Tip loading 进度条颜色 ARGB */
    val tipProgressColor: Int? = null,
    /** 是否启用沉浸式模式（DialogX 0.0.49 无此开关，不生效） */
    val enableImmersiveMode: Boolean? = null,
    /** 是否忽略水平方向的非安全区域边距（DialogX 0.0.49 无此开关，不生效） */
    val ignoreUnsafeInsetsHorizontal: Boolean? = null,
)
