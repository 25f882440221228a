/*
 * Declares three named roles a dialog button can take.
 */
package com.pelvivio.dialog.api

/** 按钮角色。 */
enum class ActionRole {
  Default,
  Preferred,
  Destructive,
}
