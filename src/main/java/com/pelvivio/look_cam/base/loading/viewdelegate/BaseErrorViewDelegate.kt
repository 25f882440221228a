/*
 * Builds the error-state view: a centered failure message above a retry button that forwards to
 * the reload listener.
 */
package com.pelvivio.look_cam.base.loading.viewdelegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dylanc.loadingstateview.LoadingStateView
import com.dylanc.loadingstateview.ViewType
import com.pelvivio.look_cam.base.R

class BaseErrorViewDelegate : LoadingStateView.ViewDelegate(ViewType.ERROR) {
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val context = parent.context
        val container = createLoadingStateContainer(context)
        container.addView(
            createLoadingMessageText(context, R.string.base_error_load_failed).apply {
                // LoadingStateHostImpl.showError finds this TextView by id to set a custom
                // message, so changing the id silently drops those messages.
                id = R.id.errorMessageTv
            }
        )
        container.addView(
            createRetryButton(context) {
                onReloadListener?.onReload()
            }.apply {
                // Same retry id as the empty view.
                id = R.id.retry
            }
        )
        return createLoadingStateRoot(context, container)
    }
}
