/*
 * Wraps a content view in a LoadingStateDelegate with the three base state views registered. It
 * returns the result as a LoadingStateHost whose rootView is the wrapper returned by decorate.
 */
package com.pelvivio.look_cam.base.loading

import android.view.View
import com.dylanc.loadingstateview.Decorative
import com.dylanc.loadingstateview.LoadingStateDelegate
import com.pelvivio.look_cam.base.loading.viewdelegate.BaseEmptyViewDelegate
import com.pelvivio.look_cam.base.loading.viewdelegate.BaseErrorViewDelegate
import com.pelvivio.look_cam.base.loading.viewdelegate.BaseLoadingViewDelegate

object LoadingStateHostFactory {
    fun decorate(contentView: View, onReload: (() -> Unit)? = null): LoadingStateHost {
        val delegate = LoadingStateDelegate()
        val decorative = object : Decorative {
            override val isDecorated: Boolean get() = true
            override val contentView: View? get() = null
            // Retry buttons in the empty and error views reach the caller's onReload through here;
            // with no onReload, retry does nothing.
            override fun onReload() {
                onReload?.invoke()
            }
        }
        val root = delegate.decorate(contentView, decorative)
        delegate.registerView(BaseLoadingViewDelegate(), BaseErrorViewDelegate(), BaseEmptyViewDelegate())
        return LoadingStateHostImpl(delegate = delegate, rootView = root)
    }
}
