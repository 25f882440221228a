/*
 * Declares the factory that builds the content view of a custom dialog.
 */
package com.pelvivio.look_cam.ui.dialog

import android.view.View

/**
 * 用于统一创建业务自定义弹窗内容视图的工厂。
 */
interface DialogViewFactory {
    fun create(): View
}
