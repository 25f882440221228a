/*
 * Contract for switching a wrapped screen between loading, content, error and empty.
 */
package com.pelvivio.look_cam.base.loading

import android.view.View

interface LoadingStateHost {
    fun showLoading()
    fun showContent()
    fun showError(message: CharSequence? = null)
    fun showEmpty()
    val rootView: View
}
