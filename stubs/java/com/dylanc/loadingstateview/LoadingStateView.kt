/*
 * Stand-in for LoadingStateView (com.dylanc.loadingstateview), which no registry the build reaches
 * serves. Only the members the app calls: a delegate wraps a content view in a FrameLayout and
 * swaps between the content and the loading, error and empty views that registered ViewDelegates
 * create on first use.
 */
package com.dylanc.loadingstateview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

enum class ViewType { LOADING, ERROR, EMPTY }

fun interface OnReloadListener {
    fun onReload()
}

interface Decorative {
    val isDecorated: Boolean
    val contentView: View?
    fun onReload()
}

class LoadingStateView {
    abstract class ViewDelegate(val viewType: ViewType) {
        var onReloadListener: OnReloadListener? = null
        abstract fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View
    }
}

class LoadingStateDelegate {
    private var container: FrameLayout? = null
    private var content: View? = null
    private var decorative: Decorative? = null
    private val delegates = HashMap<ViewType, LoadingStateView.ViewDelegate>()
    private val stateViews = HashMap<ViewType, View>()

    /** Detaches [view] from its parent and returns a new FrameLayout holding it. */
    fun decorate(view: View, decorative: Decorative): View {
        (view.parent as? ViewGroup)?.removeView(view)
        this.decorative = decorative
        content = view
        return FrameLayout(view.context).also {
            it.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            container = it
        }
    }

    fun registerView(vararg viewDelegates: LoadingStateView.ViewDelegate) {
        viewDelegates.forEach { delegate ->
            delegate.onReloadListener = OnReloadListener { decorative?.onReload() }
            delegates[delegate.viewType] = delegate
        }
    }

    fun showLoadingView() = show(ViewType.LOADING)
    fun showErrorView() = show(ViewType.ERROR)
    fun showEmptyView() = show(ViewType.EMPTY)
    fun showContentView() = show(null)

    private fun show(type: ViewType?) {
        val root = container ?: return
        if (type != null && type !in stateViews) {
            val delegate = delegates[type] ?: return
            val view = delegate.onCreateView(LayoutInflater.from(root.context), root)
            root.addView(view)
            stateViews[type] = view
        }
        content?.visibility = if (type == null) View.VISIBLE else View.GONE
        stateViews.forEach { (viewType, view) ->
            view.visibility = if (viewType == type) View.VISIBLE else View.GONE
        }
    }
}
