/*
 * Two dialog style modes; DialogUiConfig uses Material as default.
 */
package com.pelvivio.dialog.api

/** 对话框样式模式。 */
enum class DialogStyle {
  Material,
  Ios,
}
