/*
 * Declares four named cancel policies as plain constants without behavior.
 */
package com.pelvivio.dialog.api

/** 弹窗取消策略。 */
enum class CancelPolicy {
  AllowAll,
  BlockBack,
  BlockOutside,
  BlockAll,
}
