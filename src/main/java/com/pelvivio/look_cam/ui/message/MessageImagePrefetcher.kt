package com.pelvivio.look_cam.ui.message

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.pelvivio.look_cam.ui.media.image.LookCamImageLoaderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * prefetch 的策略是：
 *
 * - 只预热当前列表最前面的一小段消息
 * - 只为第一媒体 URL 预热
 * - 同时进行的预热任务有并发上限
 * - 一轮预热还没完成之前，不会重复下同一个 URL
 * - 预热的是磁盘缓存，不是内存缓存，避免后台预取占满内存
 *
 * 它的目标不是“尽可能多下图”，而是用尽量小的成本提高首屏可见图片命中率。
 *
 * 消息列表中没有需要预热的 URL 时，不会触发新一轮预取。
 */
class MessageImagePrefetcher(
    // 每轮只预热当前列表前面的这么多条消息。目标是覆盖首屏和最接近的一小段滚动缓冲，而不是扫描整个历史列表。
    private val maxPrefetchCount: Int = 8,
    // 同时进行的预热任务数量上限，用于控制后台下载压力。
    private val maxParallelism: Int = 2,
    // 已成功预热过的 URL 最多记住这么多条，避免重复请求。
    private val rememberedUrlLimit: Int = 128,
) {
    // 这两个集合的用途不同：
    // - activeUrls：正在下载的 URL，防止一轮还没结束时重复排队。
    // - completedUrls：已经成功预热过的 URL，避免短时间内反复请求。
    private val activeUrls = linkedSetOf<String>()
    private val completedUrls = linkedSetOf<String>()

    init {
        require(maxPrefetchCount > 0) { "maxPrefetchCount must be > 0" }
        require(maxParallelism > 0) { "maxParallelism must be > 0" }
        require(rememberedUrlLimit > 0) { "rememberedUrlLimit must be > 0" }
    }

    /**
     * 启动一轮消息图片预热。这个方法会立刻重新计算“当前真正需要预热的 URL 列表”，然后把剩余任务交给调用方提供的 scope 执行。
     * - 同一屏幕里出现重复 URL 时只预热一次
     * - 已在进行中的 URL 不会被重复排队
     * - 已在最近成功预热过的 URL 不会马上再次请求
     * - 每轮最多只预热前 [maxPrefetchCount] 个 URL
     * @param context 用于取得 applicationContext，并以此获取 Coil 加载器。
     * @param lifecycleOwner 让 Coil 请求感知当前 UI 生命周期。
     * @param scope 执行预热任务的协程作用域。
     * @param messages 当前列表消息，本次预热只会使用**第一个媒体** URL。
     */
    fun prefetch(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        scope: CoroutineScope,
        messages: List<MessageItemUi>,
    ) {
        /*
        List
          ↓
        Sequence
          ↓
        filter URL
          ↓
        to List
        */
        val candidateUrls =
            messages.asSequence() // messages: List<MessageItemUi> 转成 Sequence,避免中间结果先生成新的集合，再被下一个操作继续处理。
                .mapNotNull { it.firstFileUrl?.trim()?.takeIf(String::isNotBlank) } // 先把 firstFileUrl 取出来，去掉前后空格，并丢掉空字符串。
                .distinct() // 多条消息可能指向同一个图片，没必要下重复内容。
                .filterNot { url -> url in activeUrls || url in completedUrls } // activeUrls 用来防止正在下的重复排,completedUrls 用来防止刚预热的重复排.
                .take(maxPrefetchCount) // 这个操作执行完以后，即使后面原本还有很多消息，处理也到此为止。
                .toList() // 转回普通 List，后面才能方便使用 isEmpty()、forEach { }等操作。

        // When nothing new needs loading, no loader is fetched and no coroutine is launched.
        if (candidateUrls.isEmpty()) return

        // URLs are marked before the coroutines start, so a second call arriving in the meantime
        // skips them instead of queueing them again.
        activeUrls += candidateUrls

        val appContext = context.applicationContext
        val imageLoader = LookCamImageLoaderFactory.messageImageLoader(appContext)// 使用消息图片专用加载器。
        // Each call creates its own semaphore, so the parallelism cap applies within one round;
        // rounds that overlap each get their own cap.
        val semaphore = Semaphore(maxParallelism)

        launchPrefetch(
            scope = scope,
            urls = candidateUrls,
        ) { url ->
            try {
                // 单个 URL 加载失败不影响其他 URL 的预热。
                val result = runCatching {
                    semaphore.withPermit {
                        val request = buildRequest(
                            context = appContext,
                            lifecycleOwner = lifecycleOwner,
                            url = url,
                        )
                        imageLoader.execute(request)
                    }
                }.getOrNull()
                if (result is SuccessResult) {
                    rememberCompleted(url)
                }
            } finally {
                // This runs on success, failure or cancellation, so a failed URL can be tried
                // again in a later round; only successful loads go into completedUrls.
                activeUrls.remove(url)
            }
        }
    }

    /**
     * 清空“当前正在排队预热”的 URL 记录。它不会清空已完成 URL 记录，也不会取消已经发出去的请求，只影响后续是否允许重复发起预热。
     */
    fun clearActive() {
        activeUrls.clear()
    }

    private fun launchPrefetch(
        scope: CoroutineScope,
        urls: List<String>,
        load: suspend (String) -> Unit,
    ) {
        scope.launch {
            // Every URL gets its own coroutine straight away; the semaphore, not this loop, limits
            // how many loads run together.
            urls.map { url ->
                async { load(url) }
            }.awaitAll()
        }
    }
    private fun buildRequest(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        url: String,
    ): ImageRequest = ImageRequest.Builder(context)
        .data(url)
        .lifecycle(lifecycleOwner)
        // 预热只为了提高后续进入列表时的命中率，因此目标尺寸不需要比当前消息列表里的图片展示尺寸更大。
        .size(160)
        // 以 URL 作为磁盘缓存键，不使用内存缓存。
        .diskCacheKey(url)
        .memoryCachePolicy(CachePolicy.DISABLED)
        // 如果磁盘里已经有相同 URL 对应的图片，就读取磁盘缓存，但不放到内存缓存。
        .diskCachePolicy(CachePolicy.ENABLED)
        // 如果磁盘里没有就请求网络，并将获取的图片放到磁盘，不放入内存。
        .networkCachePolicy(CachePolicy.ENABLED)
        .build()

    private fun rememberCompleted(url: String) {
        completedUrls += url
        // The linked set keeps insertion order, so the first element is the oldest. With a limit
        // of 128, adding a 129th URL drops the earliest one.
        while (completedUrls.size > rememberedUrlLimit) {
            val eldest = completedUrls.firstOrNull() ?: break
            completedUrls.remove(eldest)
        }
    }
}
