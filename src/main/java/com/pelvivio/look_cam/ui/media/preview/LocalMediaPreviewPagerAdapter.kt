/*
 * Shows media items as full-size pages in a RecyclerView, each page a ComposeView whose content
 * reads per-holder Compose state and draws into a ZoomableImageView. Binding a holder only sets
 * its item state, and the composable gets bindImageView and releaseImageView as callbacks that
 * start or tear down loading. Images load through a Coil request, video thumbnails through
 * LocalMediaThumbnailCache on a coroutine in the adapter-wide scope, and audio gets a fixed icon.
 * The image view's tag holds the current previewKey, so results that arrive for an earlier item
 * are dropped. Recycling clears a holder, and detaching from the RecyclerView cancels the shared
 * scope.
 */
package com.pelvivio.look_cam.ui.media.preview

import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.util.CoilUtils
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.media.image.LookCamImageLoaderFactory
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import com.pelvivio.look_cam.ui.widget.ZoomableImageView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both click callbacks are passed unchanged to every page's composable.
 */
internal class LocalMediaPreviewPagerAdapter(
    private val onClick: (PreviewMediaItem) -> Unit,
    private val onLongClick: (PreviewMediaItem) -> Unit
) :
    ListAdapter<PreviewMediaItem, LocalMediaPreviewPagerAdapter.Vh>(Diff) {

    /**
     * Shared by all holders for thumbnail decoding, and SupervisorJob keeps one failing decode
     * from cancelling the others. Main.immediate lets the post-decode view updates run on the main
     * thread. The scope is cancelled in onDetachedFromRecyclerView and never recreated, so a
     * launch after that point does not run its body.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    inner class Vh(private val composeView: ComposeView) :
        RecyclerView.ViewHolder(composeView) {

        // These values are read inside setContent, so writing them recomposes the page.
        private val itemState = mutableStateOf<PreviewMediaItem?>(null)
        private val imageLoadingState = mutableStateOf(false)
        private val imageLoadFailedState = mutableStateOf(false)
        // The job is the pending thumbnail decode and imageRequestDisposable is the pending Coil
        // request. activeImageView and activePreviewKey record what is loaded, so bindImageView
        // can skip repeated calls.
        private var job: Job? = null
        private var activeImageView: ZoomableImageView? = null
        private var activePreviewKey: String? = null
        private var imageRequestDisposable: Disposable? = null

        init {
            // The composition is disposed when the view leaves the window or is released from the
            // recycled-view pool.
            composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            composeView.setContent {
                LookCamComposeTheme {
                    LocalMediaPreviewPageItem(
                        item = itemState.value,
                        isImageLoading = imageLoadingState.value,
                        isImageLoadFailed = imageLoadFailedState.value,
                        onBindImageView = remember(this) { ::bindImageView },
                        onReleaseImageView = remember(this) { ::releaseImageView },
                        onClick = onClick,
                        onLongClick = onLongClick
                    )
                }
            }
        }

        fun bind(item: PreviewMediaItem) {
            itemState.value = item
        }

        // Called from onViewRecycled. It stops pending loads, then clears the item so the page
        // shows nothing.
        fun cancel() {
            clearActiveImage(resetDrawable = true)
            itemState.value = null
        }

        private fun bindImageView(imageView: ZoomableImageView, item: PreviewMediaItem) {
            // The same view with the same key means the load has already started. A recomposition
            // that calls back with an unchanged item therefore does nothing.
            if (activeImageView === imageView && activePreviewKey == item.previewKey) {
                return
            }

            // The previous load is cleared first so its job or request cannot write into this
            // view. The tag is set before loading starts because the listeners and the decode
            // coroutine compare against it.
            clearActiveImage(resetDrawable = true)
            activeImageView = imageView
            activePreviewKey = item.previewKey
            imageView.setImageDrawable(null)
            imageView.tag = item.previewKey

            when (item.kind) {
                PreviewMediaKind.Audio -> {
                    imageLoadingState.value = false
                    imageLoadFailedState.value = false
                    imageView.setImageResource(R.drawable.icon_default)
                }

                PreviewMediaKind.Video -> {
                    imageLoadingState.value = false
                    imageLoadFailedState.value = false
                    bindVideoThumbnail(imageView, item)
                }

                PreviewMediaKind.Image -> {
                    bindImage(imageView, item)
                }
            }
        }

        // This runs on whichever view is passed in, even one that is not active, so its listeners,
        // Coil work, drawable and tag are always removed.
        private fun releaseImageView(imageView: ZoomableImageView) {
            if (activeImageView === imageView) {
                clearActiveImage(resetDrawable = true)
            }
            imageView.setOnClickListener(null)
            imageView.setOnLongClickListener(null)
            CoilUtils.dispose(imageView)
            imageView.setImageDrawable(null)
            imageView.tag = null
        }

        // Cancels both kinds of pending load and forgets the active view and key. resetDrawable
        // also blanks the view, and every call shown passes true. It resets both flags, so a
        // cancelled request leaves no spinner or error.
        private fun clearActiveImage(resetDrawable: Boolean) {
            job?.cancel()
            job = null
            imageRequestDisposable?.dispose()
            imageRequestDisposable = null
            activeImageView?.let(CoilUtils::dispose)
            if (resetDrawable) {
                activeImageView?.setImageDrawable(null)
                activeImageView?.tag = null
            }
            activeImageView = null
            activePreviewKey = null
            imageLoadingState.value = false
            imageLoadFailedState.value = false
        }

        private fun bindImage(imageView: ZoomableImageView, item: PreviewMediaItem) {
            // A local path wins over a remote URL. Both are trimmed, and a blank value counts as
            // missing: localPath "   " with remoteUrl "x" loads "x".
            val target = item.localPath?.trim()?.takeIf { it.isNotBlank() }
                ?: item.remoteUrl?.trim()?.takeIf { it.isNotBlank() }
            if (target == null) {
                imageLoadingState.value = false
                imageLoadFailedState.value = true
                return
            }

            imageLoadingState.value = true
            imageLoadFailedState.value = false
            // messageImageLoader is used only when immutable caching is requested and there is no
            // local path, which means the target is the remote URL.
            val imageLoader = if (item.cacheRemoteImageAsImmutable) {
                if (item.localPath.isNullOrBlank()) {
                    LookCamImageLoaderFactory.messageImageLoader(imageView.context)
                } else {
                    imageView.context.imageLoader
                }
            } else {
                imageView.context.imageLoader
            }
            val request = ImageRequest.Builder(imageView.context)
                .data(target)
                .target(imageView)
                .error(R.drawable.icon_default)
                .fallback(R.drawable.icon_default)
                .crossfade(true)
                .allowHardware(false)
                .listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        // Each callback checks the tag, so a request for an item the view no
                        // longer shows cannot change the flags.
                        if (imageView.tag == item.previewKey) {
                            imageLoadingState.value = true
                            imageLoadFailedState.value = false
                        }
                    }

                    // Nothing to do here, because clearActiveImage has already reset the flags
                    // when it disposed the request.
                    override fun onCancel(request: ImageRequest) = Unit
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        if (imageView.tag == item.previewKey) {
                            imageLoadingState.value = false
                            imageLoadFailedState.value = true
                        }
                    }

                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        if (imageView.tag == item.previewKey) {
                            imageLoadingState.value = false
                            imageLoadFailedState.value = false
                        }
                    }
                })
                .apply {
                // Keys use the trimmed target string, so items with the same URL share memory and
                // disk cache entries.
                if (item.cacheRemoteImageAsImmutable) {
                    memoryCacheKey(target)
                    diskCacheKey(target)
                    memoryCachePolicy(CachePolicy.ENABLED)
                    diskCachePolicy(CachePolicy.ENABLED)
                    networkCachePolicy(CachePolicy.ENABLED)
                }
            }.build()
            imageRequestDisposable = imageLoader.enqueue(request)
        }

        private fun bindVideoThumbnail(imageView: ZoomableImageView, item: PreviewMediaItem) {
            // If the path is missing or the file does not exist, the view stays empty with both
            // flags false and shows no icon.
            val path = item.localPath?.trim().orEmpty()
            if (path.isBlank() || !File(path).exists()) return

            val metrics = imageView.resources.displayMetrics
            // Clamped to at least 1 so zero display metrics never request a zero-sized thumbnail.
            val width = metrics.widthPixels.coerceAtLeast(1)
            val height = metrics.heightPixels.coerceAtLeast(1)
            // A cache hit is set synchronously and launches no job.
            val cached = LocalMediaThumbnailCache.getCached(path, width, height)
            if (cached != null) {
                imageView.setImageBitmap(cached)
                return
            }

            // Decoding runs on IO, and the rest resumes on Main through the scope's dispatcher.
            job = scope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    LocalMediaThumbnailCache.getOrDecode(path, width, height)
                }
                // The view may have been rebound to another item while decoding.
                if (imageView.tag != item.previewKey) return@launch
                // A failed decode shows the default icon.
                if (bitmap == null) {
                    imageView.setImageResource(R.drawable.icon_default)
                } else {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val composeView = ComposeView(parent.context).apply {
            // MATCH_PARENT on both axes makes each page fill the pager.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        return Vh(composeView)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: Vh) {
        // The holder is cleared before the superclass handles recycling.
        holder.cancel()
        super.onViewRecycled(holder)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancels every outstanding thumbnail job across all holders.
        scope.cancel()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private companion object {
        val Diff = object : DiffUtil.ItemCallback<PreviewMediaItem>() {
            override fun areItemsTheSame(
                oldItem: PreviewMediaItem,
                newItem: PreviewMediaItem
            ): Boolean {
                // Identity is stableId, so an item whose other fields change is treated as updated
                // in place, not moved.
                return oldItem.stableId == newItem.stableId
            }

            override fun areContentsTheSame(
                oldItem: PreviewMediaItem,
                newItem: PreviewMediaItem
            ): Boolean {
                // Contents are compared with PreviewMediaItem's equals. When it reports a
                // difference, the holder is rebound.
                return oldItem == newItem
            }
        }
    }
}
