/*
 * Builds the fragment view through createContentView and then decorateContentView, and runs
 * initView, initEvent and initData in that order once the view exists. When enableLoadingStateView
 * is true, a LoadingStateHost wraps either the whole content or the subview chosen by
 * provideLoadingStateContentView, and its reload action calls onReload. The show helpers forward
 * to that host and do nothing while it is null, so they only act between onCreateView setting it
 * and onDestroyView clearing it.
 */
package com.pelvivio.look_cam.base.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.pelvivio.look_cam.base.loading.LoadingStateHost
import com.pelvivio.look_cam.base.loading.LoadingStateHostFactory
import com.pelvivio.look_cam.common.ui.UiText

abstract class BaseFragment : Fragment() {
    /**
     * Set in onCreateView only when loading states are enabled, and cleared in onDestroyView so
     * the host and its views are not kept after the view is gone.
     */
    private var loadingHost: LoadingStateHost? = null

    protected open val enableLoadingStateView: Boolean = false

    protected open fun initView() = Unit

    protected open fun initEvent() = Unit

    protected open fun initData() = Unit

    protected open fun onReload() = Unit

    /**
     * Returning null or the content view decorates the whole content; returning a descendant puts
     * the loading states over just that subtree.
     */
    protected open fun provideLoadingStateContentView(rootView: View): View? = null

    protected fun showLoading() {
        loadingHost?.showLoading()
    }

    protected fun showContent() {
        loadingHost?.showContent()
    }

    protected fun showError(message: CharSequence? = null) {
        loadingHost?.showError(message)
    }

    /**
     * Resolves the text with requireContext, so this throws if called while the fragment is not
     * attached.
     */
    protected fun showError(message: UiText?) {
        loadingHost?.showError(message?.asString(requireContext()))
    }

    protected fun showEmpty() {
        loadingHost?.showEmpty()
    }

    protected fun applyToolbarSystemBarInsets(toolbar: View) {
        toolbar.applyToolbarStatusBarInsets()
    }

    protected fun applyToolbarOverlayInsets(vararg overlayViews: View) {
        overlayViews.forEach { overlayView ->
            overlayView.applyTopStatusBarMarginInsets()
        }
    }

    protected abstract fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View

    protected open fun decorateContentView(contentView: View): View = contentView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val contentView = decorateContentView(
            createContentView(
                inflater = inflater,
                container = container,
                savedInstanceState = savedInstanceState,
            )
        )
        if (!enableLoadingStateView) {
            return contentView
        }

        val loadingTarget = provideLoadingStateContentView(contentView) ?: contentView
        // For the root target, the host's rootView replaces the content as the fragment's view.
        if (loadingTarget === contentView) {
            loadingHost = LoadingStateHostFactory.decorate(contentView) { onReload() }
            return loadingHost!!.rootView
        }

        // The target is first given a FrameLayout parent, so the overlay slot below is taken
        // inside that FrameLayout.
        val safeLoadingTarget = ensureLoadingTargetUsesSafeParent(loadingTarget)
        val overlayRootView = safeLoadingTarget.parent as? ViewGroup
        // Parent, index and layout params are recorded before decorating so the host root can take
        // the target's exact slot afterwards.
        val overlayIndex = overlayRootView?.indexOfChild(safeLoadingTarget) ?: -1
        val overlayLayoutParams = safeLoadingTarget.layoutParams

        loadingHost = LoadingStateHostFactory.decorate(safeLoadingTarget) { onReload() }
        // If the host root came back detached, the target is removed and the root inserted at the
        // recorded index with the recorded params; for a target at index 2, the root lands at
        // index 2. The original content view is still returned.
        if (loadingHost!!.rootView.parent == null && overlayRootView != null && overlayIndex >= 0) {
            val currentIndex = overlayRootView.indexOfChild(safeLoadingTarget)
            if (currentIndex != -1) {
                overlayRootView.removeViewAt(currentIndex)
            }
            if (overlayLayoutParams != null) {
                overlayRootView.addView(loadingHost!!.rootView, overlayIndex, overlayLayoutParams)
            } else {
                overlayRootView.addView(loadingHost!!.rootView, overlayIndex)
            }
        }
        return contentView
    }

    // Wraps the target in a FrameLayout when its parent is not already one.
    private fun ensureLoadingTargetUsesSafeParent(loadingTarget: View): View {
        // A detached target, or one already under a FrameLayout, is returned unchanged.
        val overlayRootView = loadingTarget.parent as? ViewGroup ?: return loadingTarget
        if (overlayRootView is FrameLayout) {
            return loadingTarget
        }
        val overlayIndex = overlayRootView.indexOfChild(loadingTarget)
        if (overlayIndex < 0) {
            return loadingTarget
        }

        // The FrameLayout takes the target's index and layout params in the old parent, while the
        // target fills it with MATCH_PARENT.
        val safeParent = FrameLayout(loadingTarget.context)
        val originalLayoutParams = loadingTarget.layoutParams
        overlayRootView.removeViewAt(overlayIndex)
        overlayRootView.addView(safeParent, overlayIndex, originalLayoutParams)
        safeParent.addView(
            loadingTarget,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        )
        return loadingTarget
    }

    /**
     * Final so subclasses hook in through the init methods, which always run in this order after
     * super.
     */
    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initEvent()
        initData()
    }

    override fun onDestroyView() {
        loadingHost = null
        super.onDestroyView()
    }
}
