/*
 * Builds the empty-state view: a centered message and a retry button that forwards to the reload
 * listener, wrapped in the shared padded root.
 */
package com.pelvivio.look_cam.base.loading.viewdelegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dylanc.loadingstateview.LoadingStateView
import com.dylanc.loadingstateview.ViewType
import com.pelvivio.look_cam.base.R

class BaseEmptyViewDelegate : LoadingStateView.ViewDelegate(ViewType.EMPTY) {
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val context = parent.context
        val container = createLoadingStateContainer(context)
        container.addView(
            createLoadingMessageText(context, R.string.base_empty).apply {
                // Same message id as the loading view's text.
                id = R.id.message
            }
        )
        container.addView(
            createRetryButton(context) {
                // Tapping retry does nothing while onReloadListener is null.
                onReloadListener?.onReload()
            }.apply {
                id = R.id.retry
            }
        )
        return createLoadingStateRoot(context, container)
    }
}
