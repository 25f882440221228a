/*
 * Builds Coil image loaders from a LookCamImageCachePolicy, keeping only the application context.
 * create builds a new loader on every call. messageImageLoader builds one shared loader for
 * message images the first time it is called and returns that same loader afterwards. The shared
 * loader has smaller memory and disk caches, its own disk directory, and ignores HTTP cache
 * headers.
 */
package com.pelvivio.look_cam.ui.media.image

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache

object LookCamImageLoaderFactory {
    @Volatile
    private var messageImageLoader: ImageLoader? = null

    fun create(
        context: Context,
        policy: LookCamImageCachePolicy = LookCamImageCachePolicy()
    ): ImageLoader {
        return buildImageLoader(context, policy)
    }

    fun messageImageLoader(context: Context): ImageLoader {
        // The volatile field is read once into a local, so once the loader exists, calls return it
        // without taking the lock.
        val existingLoader = messageImageLoader
        if (existingLoader != null) return existingLoader

        return synchronized(this) {
            // The check is repeated inside the lock because another thread may have built and
            // stored a loader after the first check failed, and a second loader would then be
            // discarded.
            messageImageLoader ?: buildImageLoader(
                context = context,
                policy = LookCamImageCachePolicy(
                    memoryMaxSizePercent = 0.05,
                    diskMaxSizeBytes = 96L * 1024L * 1024L,
                    diskCacheDirectoryName = "lookcam_message_image_cache",
                    bitmapFactoryMaxParallelism = 2,
                    respectHttpCacheHeaders = false
                )
            ).also {
                messageImageLoader = it
            }
        }
    }

    private fun buildImageLoader(
        context: Context,
        policy: LookCamImageCachePolicy
    ): ImageLoader {
        // Only the application context is handed to Coil, so a long-lived loader does not keep a
        // passed-in Activity alive.
        val appContext = context.applicationContext
        return ImageLoader.Builder(appContext)
            .memoryCache {
                MemoryCache.Builder(appContext)
                    .maxSizePercent(policy.memoryMaxSizePercent)
                    .build()
            }
            .diskCache {
                // The directory is resolved under the app cache dir, which keeps the default and
                // message caches in separate folders with separate size limits.
                DiskCache.Builder()
                    .directory(appContext.cacheDir.resolve(policy.diskCacheDirectoryName))
                    .maxSizeBytes(policy.diskMaxSizeBytes)
                    .build()
            }
            .respectCacheHeaders(policy.respectHttpCacheHeaders)
            .bitmapFactoryMaxParallelism(policy.bitmapFactoryMaxParallelism)
            .build()
    }
}
