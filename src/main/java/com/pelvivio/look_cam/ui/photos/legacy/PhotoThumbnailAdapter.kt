/*
 * A RecyclerView adapter whose rows are ComposeViews showing photo thumbnails. Each holder pushes
 * a ThumbnailRenderItem into Compose state, and the composable hands its ImageView back through
 * bind and release callbacks. The holder then fills that view from LocalMediaThumbnailCache, or
 * decodes on the IO dispatcher inside one adapter-wide main-thread scope. The view's tag is
 * checked before a result is applied. Selection is a single path compared at bind time, so
 * changing it rebinds every row.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 底部相册条缩略图：优先走内存缓存，缺失时后台解码。
 */
internal class PhotoThumbnailAdapter(
    private val onItemClick: (index: Int, item: PhotoItemUi) -> Unit,
    private val onItemLongClick: (index: Int, item: PhotoItemUi) -> Unit,
) : ListAdapter<PhotoItemUi, PhotoThumbnailAdapter.Vh>(Diff) {

    /**
     * Null means no row is selected; otherwise it holds a trimmed, non-blank path.
     */
    private var selectedPath: String? = null
    /**
     * SupervisorJob keeps one failed decode from cancelling the others. Main.immediate applies
     * bitmaps on the main thread without an extra dispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        // RecyclerView waits to restore saved scroll state until the adapter has items.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY)
    }

    fun setSelectedPath(path: String?) {
        // For example, " /a.jpg " becomes "/a.jpg" and "   " becomes null, so whitespace variants
        // cause no redraw.
        val normalizedPath = path?.trim()?.takeIf { it.isNotBlank() }
        if (normalizedPath == selectedPath) return
        selectedPath = normalizedPath
        // The selected flag is only computed in bind, so every visible row must be rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val density = parent.resources.displayMetrics.density
        // A square 72dp cell; at density 2.75 that is 198px, and coerceAtLeast keeps it at least
        // 1px.
        val sizePx = (72f * density).toInt().coerceAtLeast(1)
        val composeView = ComposeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(sizePx, sizePx).apply {
                marginEnd = (8f * density).toInt()
            }
        }
        return Vh(composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        val item = getItem(position)
        holder.bind(position, item)
    }

    override fun onViewRecycled(holder: Vh) {
        // Stops any pending decode and clears the render state before the holder goes back to the
        // pool.
        holder.cancel()
        super.onViewRecycled(holder)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancelling the shared scope cancels the decode jobs of every holder at once.
        scope.cancel()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    inner class Vh(private val composeView: ComposeView) : RecyclerView.ViewHolder(composeView) {

        /**
         * job is the decode in flight. activeImageView and activePath identify the current binding
         * so that repeated callbacks can be ignored.
         */
        private var job: Job? = null
        private var activeImageView: ImageView? = null
        private var activePath: String? = null
        private val renderState = mutableStateOf<ThumbnailRenderItem?>(null)

        init {
            // The composition is disposed when the view leaves the window or is released from the
            // pool.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            composeView.setContent {
                LookCamComposeTheme {
                    PhotoThumbnailItem(
                        item = renderState.value,
                        onBindImageView = ::bindImageView,
                        onReleaseImageView = ::releaseImageView,
                        onItemClick = { index, item -> onItemClick(currentIndex(index), item) },
                        onItemLongClick = { index, item -> onItemLongClick(currentIndex(index), item) },
                    )
                }
            }
        }

        /**
         * Prefers the live adapter position, because the index captured at bind time can go stale
         * after list updates.
         */
        private fun currentIndex(fallback: Int): Int =
            bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: fallback

        fun bind(position: Int, item: PhotoItemUi) {
            // Writing this state triggers recomposition of PhotoThumbnailItem.
            renderState.value = ThumbnailRenderItem(
                index = position,
                item = item,
                selected = item.path == selectedPath,
            )
        }

        fun cancel() {
            clearActiveImage(clearDrawable = true)
            renderState.value = null
        }

        private fun bindImageView(iv: ImageView, item: PhotoItemUi) {
            // The same view and path are already bound, so the load is not restarted.
            if (activeImageView === iv && activePath == item.path) return
            clearActiveImage(clearDrawable = true)
            activeImageView = iv
            activePath = item.path
            iv.setImageDrawable(null)
            // The decode coroutine compares against this tag to detect a rebind.
            iv.tag = item.path
            bindThumbnail(iv, item)
        }

        private fun releaseImageView(iv: ImageView) {
            if (activeImageView === iv) {
                clearActiveImage(clearDrawable = true)
            }
            iv.setOnClickListener(null)
            iv.setOnLongClickListener(null)
            iv.setImageDrawable(null)
            iv.tag = null
        }

        private fun clearActiveImage(clearDrawable: Boolean) {
            job?.cancel()
            job = null
            if (clearDrawable) {
                activeImageView?.setImageDrawable(null)
                activeImageView?.tag = null
            }
            activeImageView = null
            activePath = null
        }

        private fun bindThumbnail(iv: ImageView, item: PhotoItemUi) {
            val path = item.path.trim()
            // A blank or missing path leaves the image empty, since bindImageView already cleared
            // it.
            if (path.isBlank()) return
            if (!File(path).exists()) return

            // Uses the same 72dp size as the cell, so cache lookups and decodes share one key.
            val sizePx = (iv.resources.displayMetrics.density * 72f).toInt().coerceAtLeast(1)
            val cached = LocalMediaThumbnailCache.getCached(path, sizePx, sizePx)
            if (cached != null) {
                iv.setImageBitmap(cached)
                return
            }

            // Stored so that clearActiveImage can cancel the job on rebind, release or recycle.
            job = scope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    LocalMediaThumbnailCache.getOrDecode(path, sizePx, sizePx)
                }
                // The view may have been rebound to another item while decoding.
                if (iv.tag != item.path) return@launch
                if (bitmap == null) {
                    // A failed decode shows the default icon rather than leaving the cell blank.
                    iv.setImageResource(R.drawable.icon_default)
                } else {
                    iv.setImageBitmap(bitmap)
                }
            }
        }
    }

    private companion object {
        val Diff =
            object : DiffUtil.ItemCallback<PhotoItemUi>() {
                override fun areItemsTheSame(oldItem: PhotoItemUi, newItem: PhotoItemUi): Boolean {
                    // Rows are matched by path; content changes are detected through PhotoItemUi's
                    // equals.
                    return oldItem.path == newItem.path
                }

                override fun areContentsTheSame(oldItem: PhotoItemUi, newItem: PhotoItemUi): Boolean {
                    return oldItem == newItem
                }
            }
    }
}
