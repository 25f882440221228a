/*
 * Maps each LoadingStateHost state onto the matching delegate call, and adds a custom message for
 * the error state.
 */
package com.pelvivio.look_cam.base.loading

import android.view.View
import android.widget.TextView
import com.dylanc.loadingstateview.LoadingStateDelegate
import com.pelvivio.look_cam.base.R

class LoadingStateHostImpl(
    private val delegate: LoadingStateDelegate,
    override val rootView: View
) : LoadingStateHost {
    override fun showLoading() = delegate.showLoadingView()
    override fun showContent() = delegate.showContentView()
    override fun showError(message: CharSequence?) {
        delegate.showErrorView()
        // Relies on BaseErrorViewDelegate's errorMessageTv id. A null message restores the default
        // failure text, replacing any earlier custom one.
        val errorText = rootView.findViewById<TextView>(R.id.errorMessageTv) ?: return
        errorText.text = message ?: rootView.context.getText(R.string.base_error_load_failed)
    }
    override fun showEmpty() = delegate.showEmptyView()
}
