/*
 * Keeps an in-memory LRU cache of thumbnails for local image and video files, with its size limit
 * in kilobytes taken from the policy. getOrDecode builds a key from the kind, absolute path,
 * modification time, length and requested size. On a hit it returns the cached bitmap; on a miss
 * it decodes a downsampled image or a system video thumbnail and stores it. getCached only looks
 * up and never decodes. trimMemory lets the caller shrink or empty this shared cache when memory
 * is short.
 */
package com.pelvivio.look_cam.ui.media.thumbnail

import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import com.pelvivio.look_cam.ui.media.preview.LocalMediaTypes
import java.io.File

/**
 * 本地媒体缩略图缓存
 *
 * 当前提供内存缓存
 */
object LocalMediaThumbnailCache {
    private val policy = LocalMediaThumbnailCachePolicy()

    // 这里按 Bitmap 字节数折算缓存大小（KB）
    private val bitmapCache = object : LruCache<String, Bitmap>(policy.memoryMaxSizeKb) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            // Sizes count in whole KB, with a minimum of 1, so even a tiny bitmap counts toward
            // the limit; a 200x200 RGB_565 bitmap of 80,000 bytes counts as 78.
            return maxOf(1, value.byteCount / 1024)
        }
    }

    /**
     * 判断指定路径是否为视频
     */
    fun isVideo(path: String): Boolean {
        return LocalMediaTypes.isVideo(path)
    }

    /**
     * 只尝试读取已缓存的本地媒体缩略图
     */
    fun getCached(
        path: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        // Trimming the path and checking that the file exists, as getOrDecode does, makes both
        // methods build the same key for the same input.
        val file = File(path.trim())
        if (!file.exists()) return null

        // Sizes below 1 are raised to 1, so keys and sampling never see zero or negative targets.
        val safeWidth = reqWidth.coerceAtLeast(1)
        val safeHeight = reqHeight.coerceAtLeast(1)
        val kind = if (LocalMediaTypes.isVideo(file.path)) {
            LocalMediaThumbnailKind.Video
        } else {
            LocalMediaThumbnailKind.Image
        }
        val key = buildCacheKey(file, kind, safeWidth, safeHeight)
        return bitmapCache.get(key)
    }

    /**
     * 获取本地媒体缩略图
     *
     * 同一类型、路径、最后修改时间、文件大小和目标尺寸组合会命中同一缓存项
     */
    fun getOrDecode(
        path: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        val file = File(path.trim())
        if (!file.exists()) return null

        val safeWidth = reqWidth.coerceAtLeast(1)
        val safeHeight = reqHeight.coerceAtLeast(1)
        val kind = if (LocalMediaTypes.isVideo(file.path)) {
            LocalMediaThumbnailKind.Video
        } else {
            LocalMediaThumbnailKind.Image
        }
        val key = buildCacheKey(file, kind, safeWidth, safeHeight)
        bitmapCache.get(key)?.let { return it }

        // If either kind fails to decode, the method returns null and caches nothing, so a later
        // call tries again.
        val bitmap = when (kind) {
            LocalMediaThumbnailKind.Image -> decodeSampledBitmapFromFile(
                path = file.path,
                reqWidth = safeWidth,
                reqHeight = safeHeight
            )

            LocalMediaThumbnailKind.Video -> {
                decodeVideoThumbnail(
                    path = file.path,
                    reqWidth = safeWidth,
                    reqHeight = safeHeight
                )
            }
        } ?: return null

        bitmapCache.put(key, bitmap)
        return bitmap
    }

    fun trimMemory(level: Int) {
        when {
            // BACKGROUND is a higher level than UI_HIDDEN, so it is checked first and empties the
            // cache; UI_HIDDEN trims to half the limit, 16384 KB by default, and lower levels
            // change nothing.
            level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> bitmapCache.evictAll()

            level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> bitmapCache.trimToSize(
                policy.memoryMaxSizeKb / 2
            )
        }
    }

    private fun buildCacheKey(
        file: File,
        kind: LocalMediaThumbnailKind,
        reqWidth: Int,
        reqHeight: Int
    ): String {
        // Because the key includes the modification time and length, a file changed in place gets
        // a new key, and its old entry stays until LRU eviction removes it.
        return listOf(
            kind.name,
            file.absolutePath,
            file.lastModified().toString(),
            file.length().toString(),
            "${reqWidth}x$reqHeight"
        ).joinToString("|")
    }

    private fun decodeSampledBitmapFromFile(
        path: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        val options = BitmapFactory.Options().apply {
            // 只读边界，避免一开始就把整张大图吃进内存
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight; a non-positive
        // size means the file cannot be decoded as an image.
        BitmapFactory.decodeFile(path, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null

        options.inSampleSize = calculateInSampleSize(
            options = options,
            reqWidth = reqWidth,
            reqHeight = reqHeight
        )
        // The same options object is reused for the real decode, so the bounds-only flag must be
        // cleared first.
        options.inJustDecodeBounds = false
        // 缩略图对字节精度要求不高，优先压掉一半内存占用
        options.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeFile(path, options)
    }

    private fun decodeVideoThumbnail(
        path: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        // 系统 API 抛出的解码异常在这里兜底转成空缩略图
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only this branch uses the requested size; the older API returns the fixed
                // MINI_KIND size.
                ThumbnailUtils.createVideoThumbnail(File(path), Size(reqWidth, reqHeight), null)
            } else {
                @Suppress("DEPRECATION")
                ThumbnailUtils.createVideoThumbnail(
                    path,
                    MediaStore.Video.Thumbnails.MINI_KIND
                )
            }
        }.getOrNull()
    }

    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val (height, width) = options.outHeight to options.outWidth
        var inSampleSize = 1
        // An image that already fits the target in both dimensions is decoded at full size.
        if (height <= reqHeight && width <= reqWidth) return 1

        // The sample size doubles while both halved sides divided by it still reach the target;
        // for a 4000x3000 image and a 500x500 target it goes 1, 2, 4 and stops because 1500/4 is
        // 375, so the decode is 1000x750.
        var halfHeight = height / 2
        var halfWidth = width / 2
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
        // 至少保留 1 作为安全值
        return maxOf(1, inSampleSize)
    }
}
