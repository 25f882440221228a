/*
 * Three flags that a CancelPolicy maps to for DialogX cancel behaviour.
 */
package com.pelvivio.dialog.dialogx

internal data class Cancelability(
    val cancelable: Boolean, // 是否可取消
    val interceptBack: Boolean, // 拦截返回键
    val interceptMask: Boolean, // 拦截遮罩点击
)
