package com.pelvivio.dialog.api

/**
 * 全局 UI 默认配置。
 */
data class DialogUiConfig(
  val style: DialogStyle = DialogStyle.Material,
  val theme: DialogTheme = DialogTheme.Auto,
  val autoRunOnUiThread: Boolean = true,
  val cancelable: Boolean = true,
  val onlyOnePopTip: Boolean = true,
  val useHaptic: Boolean = true,
  val enableImmersiveMode: Boolean = true,
)
