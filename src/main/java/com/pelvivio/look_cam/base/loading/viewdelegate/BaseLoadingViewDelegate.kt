/*
 * Builds the loading-state view: an indeterminate spinner with a loading message beneath it,
 * inside the shared padded root, with no retry button.
 */
package com.pelvivio.look_cam.base.loading.viewdelegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dylanc.loadingstateview.LoadingStateView
import com.dylanc.loadingstateview.ViewType
import com.pelvivio.look_cam.base.R

class BaseLoadingViewDelegate : LoadingStateView.ViewDelegate(ViewType.LOADING) {
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val context = parent.context
        val container = createLoadingStateContainer(context)
        val progress = createLoadingProgress(context)
        container.addView(progress)
        container.addView(
            createLoadingMessageText(context, R.string.base_loading).apply {
                id = R.id.message
                // Explicit wrap-content params replace the vertical LinearLayout default of full
                // width. They also add a 12dp gap below the spinner, matching the retry button's
                // spacing in the other states.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 12.dp
                }
            }
        )
        return createLoadingStateRoot(context, container)
    }
}
