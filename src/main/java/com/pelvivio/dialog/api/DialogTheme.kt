/*
 * Three theme modes; DialogUiConfig uses Auto as its default.
 */
package com.pelvivio.dialog.api

/** 对话框主题模式。 */
enum class DialogTheme {
  Light,
  Dark,
  Auto,
}
