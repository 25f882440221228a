/*
 * Gives a SmartRefreshLayout a classic pull-down header and pull-up footer, with app strings,
 * instant finish and manual load-more. The label texts are static fields on the header and footer
 * classes, so each call overwrites them for every layout in the app, and they are set before the
 * two views are created below.
 */
package com.pelvivio.look_cam.ui.widget

import android.content.Context
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.pelvivio.look_cam.R

fun SmartRefreshLayout.applyClassicRefreshStyle(context: Context, enableLoadMore: Boolean = true) {
    ClassicsHeader.REFRESH_HEADER_PULLING = context.getString(R.string.global_refresh_pulldown_to_refresh)
    ClassicsHeader.REFRESH_HEADER_REFRESHING = context.getString(R.string.global_refresh_loading)
    ClassicsHeader.REFRESH_HEADER_RELEASE = context.getString(R.string.global_refresh_release_to_refresh)
    ClassicsFooter.REFRESH_FOOTER_PULLING = context.getString(R.string.global_refresh_pull_up)
    ClassicsFooter.REFRESH_FOOTER_RELEASE = context.getString(R.string.global_refresh_loading_to_refresh)
    ClassicsFooter.REFRESH_FOOTER_LOADING = context.getString(R.string.global_refresh_loading)

    // Load-more starts only from an explicit pull, and never while the content is shorter than the
    // view.
    setEnableAutoLoadMore(false)
    setEnableLoadMoreWhenContentNotFull(false)
    setRefreshHeader(ClassicsHeader(context).apply {
        setEnableLastTime(false)
        // A zero finish duration closes the header as soon as refreshing ends.
        setFinishDuration(0)
    })
    setRefreshFooter(ClassicsFooter(context).apply {
        setFinishDuration(0)
    })
    setEnableLoadMore(enableLoadMore)
}
