/*
 * Provides Android actions to share media files and to save local or remote media into the system
 * photo album. Both share paths validate the paths, turn each file into a FileProvider content URI
 * and launch a chooser with a read grant. Batch sharing falls back to the single form when only
 * one file survives filtering. Save actions check their input, request write-storage permission on
 * API 28 and below, then run SystemAlbumSaver on the IO dispatcher inside the caller's lifecycle
 * scope and report the result by toast or callback. A remote save downloads through a Coil loader,
 * re-encodes the image as PNG or JPEG into a temp cache file, saves that file and deletes it.
 */
package com.pelvivio.look_cam.ui.media.preview

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LifecycleCoroutineScope
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Size
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.media.image.LookCamImageLoaderFactory
import com.pelvivio.look_cam.ui.photos.SystemAlbumSaver
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 本地多媒体页面通用操作。
 */
object LocalMediaUiActions {

    /**
     * 触发系统分享面板，统一封装分享异常提示。
     */
    fun shareMedia(context: Context, activity: Activity, absolutePath: String) {
        // The path is trimmed first, so surrounding whitespace is ignored; a missing path or a
        // directory ends with the no-file toast and launches nothing.
        val file = File(absolutePath.trim())
        if (!file.exists() || !file.isFile) {
            ServiceLocator.toaster.show(context.getString(R.string.global_no_file))
            return
        }
        // getUriForFile throws when the file lies outside the provider's configured roots;
        // runCatching turns that into null, so the user sees a failure toast instead of a crash.
        val uri = runCatching {
            FileProvider.getUriForFile(context, "com.view.ppcs.fileprovider", file)
        }.getOrNull()
        if (uri == null) {
            ServiceLocator.toaster.show(context.getString(R.string.global_operation_failed))
            return
        }
        // The type comes from the extension when MimeTypeMap knows it; for example "clip.MP4" is
        // lowercased to "mp4" before the lookup.
        val mimeType = guessMimeType(file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant applies to URIs in clipData, so clipData is set alongside
            // EXTRA_STREAM to let the chosen app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newUri(context.contentResolver, file.name, uri)
        }
        val chooser = Intent.createChooser(intent, context.getString(R.string.media_share))
        // startActivity can throw, for example when no activity handles the chooser; the failure
        // is reported only by toast.
        val failed = runCatching { activity.startActivity(chooser) }.isFailure
        if (failed) {
            ServiceLocator.toaster.show(context.getString(R.string.global_operation_failed))
        }
    }

    /**
     * 批量系统分享：对 existing files 使用多选分享。
     */
    fun shareMedia(context: Context, activity: Activity, absolutePaths: List<String>) {
        // Invalid paths are dropped without notice and duplicates are removed by absolute path, so
        // ["a.jpg", " a.jpg ", "missing.jpg"] reduces to one file.
        val files = absolutePaths
            .map { File(it.trim()) }
            .filter { it.exists() && it.isFile }
            .distinctBy { it.absolutePath }
        if (files.isEmpty()) {
            ServiceLocator.toaster.show(context.getString(R.string.global_no_file))
            return
        }
        // A single survivor goes through the ACTION_SEND overload, which checks the file again and
        // derives its own exact type.
        if (files.size == 1) {
            shareMedia(context, activity, files.first().absolutePath)
            return
        }

        val uris = files.mapNotNull { file ->
            runCatching { FileProvider.getUriForFile(context, "com.view.ppcs.fileprovider", file) }.getOrNull()
        }
        // Sharing is all-or-nothing: if any file fails to get a URI, nothing is shared rather than
        // a partial set.
        if (uris.size != files.size) {
            ServiceLocator.toaster.show(context.getString(R.string.global_operation_failed))
            return
        }
        val mimeType = resolveShareMimeType(files)
        // ClipData needs its first item at construction; the rest are appended in EXTRA_STREAM
        // order so every URI is covered by the read grant.
        val clipData = ClipData.newUri(context.contentResolver, files.first().name, uris.first()).apply {
            uris.drop(1).forEach { addItem(ClipData.Item(it)) }
        }

        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = mimeType
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            this.clipData = clipData
        }
        val chooser = Intent.createChooser(intent, context.getString(R.string.media_share))
        val failed = runCatching { activity.startActivity(chooser) }.isFailure
        if (failed) {
            ServiceLocator.toaster.show(context.getString(R.string.global_operation_failed))
        }
    }

    /**
     * 将本地文件复制到系统媒体库；API ≤ 28 时先请求写存储权限。
     */
    fun saveToSystemAlbum(
        context: Context,
        activity: Activity,
        lifecycleScope: LifecycleCoroutineScope,
        absolutePath: String,
    ) {
        val file = File(absolutePath.trim())
        if (!file.exists() || !file.isFile) {
            ServiceLocator.toaster.show(context.getString(R.string.global_no_file))
            return
        }
        val mimeType = guessMimeType(file)
        val isVideo = LocalMediaTypes.isVideo(file.absolutePath)
        // The runtime write permission is requested only on API 28 and below; from API 29 the save
        // starts at once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ServiceLocator.permissionRequester.request(
                activity,
                listOf(AppPermission.WriteExternalStorage),
            ) { writeResult ->
                when (writeResult) {
                    PermissionResult.Granted -> {
                        performSaveToSystemAlbum(lifecycleScope, context, file, mimeType, isVideo)
                    }
                    is PermissionResult.Denied -> {
                        ServiceLocator.toaster.show(context.getString(R.string.toast_permission_denied))
                    }
                }
            }
            // The return leaves the save to the permission callback, where it runs only on
            // Granted; on denial only a toast is shown.
            return
        }
        performSaveToSystemAlbum(lifecycleScope, context, file, mimeType, isVideo)
    }

    private fun performSaveToSystemAlbum(
        scope: LifecycleCoroutineScope,
        context: Context,
        file: File,
        mimeType: String,
        isVideo: Boolean,
    ) {
        scope.launch {
            // The save runs on IO and is handed the application context rather than the activity;
            // the toasts after it run back on the scope's dispatcher.
            val result = withContext(Dispatchers.IO) {
                SystemAlbumSaver.saveToDcimCamera(
                    context.applicationContext,
                    file,
                    mimeType,
                    isVideo,
                )
            }
            when (result) {
                is SystemAlbumSaver.SaveToAlbumResult.Success -> {
                    ServiceLocator.toaster.show(context.getString(R.string.photos_save_to_album_ok))
                }
                is SystemAlbumSaver.SaveToAlbumResult.Failure -> {
                    ServiceLocator.toaster.show(context.getString(R.string.photos_save_to_album_failed))
                }
            }
        }
    }

    /**
     * 批量保存到相册（不 toast 单文件结果），由调用方汇总计数提示。
     */
    fun saveToSystemAlbum(
        context: Context,
        activity: Activity,
        lifecycleScope: LifecycleCoroutineScope,
        absolutePaths: List<String>,
        onComplete: (SaveToAlbumSummary) -> Unit,
    ) {
        // Same trimming, existence filter and de-duplication as batch sharing.
        val files = absolutePaths
            .map { File(it.trim()) }
            .filter { it.exists() && it.isFile }
            .distinctBy { it.absolutePath }
        // On empty input, and on permission denial below, onComplete is never invoked, so callers
        // get no summary in those cases.
        if (files.isEmpty()) {
            ServiceLocator.toaster.show(context.getString(R.string.global_no_file))
            return
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ServiceLocator.permissionRequester.request(
                activity,
                listOf(AppPermission.WriteExternalStorage),
            ) { writeResult ->
                when (writeResult) {
                    PermissionResult.Granted -> {
                        performSaveToSystemAlbumList(lifecycleScope, onComplete, files, context)
                    }
                    is PermissionResult.Denied -> {
                        ServiceLocator.toaster.show(context.getString(R.string.toast_permission_denied))
                    }
                }
            }
            return
        }
        performSaveToSystemAlbumList(lifecycleScope, onComplete, files, context)
    }

    private fun performSaveToSystemAlbumList(
        scope: LifecycleCoroutineScope,
        onComplete: (SaveToAlbumSummary) -> Unit,
        files: List<File>,
        context: Context,
    ) {
        // Files are saved one after another in a single IO block, and each result only bumps a
        // counter; for example, three files with one Failure give successCount 2 and failureCount
        // 1. onComplete runs after the whole batch, back on the scope's dispatcher.
        scope.launch {
            val summary = withContext(Dispatchers.IO) {
                var ok = 0
                var ng = 0
                files.forEach { file ->
                    val mimeType = guessMimeType(file)
                    val isVideo = LocalMediaTypes.isVideo(file.absolutePath)
                    when (
                        SystemAlbumSaver.saveToDcimCamera(
                            context.applicationContext,
                            file,
                            mimeType,
                            isVideo,
                        )
                    ) {
                        is SystemAlbumSaver.SaveToAlbumResult.Success -> ok++
                        is SystemAlbumSaver.SaveToAlbumResult.Failure -> ng++
                    }
                }
                SaveToAlbumSummary(successCount = ok, failureCount = ng)
            }
            onComplete(summary)
        }
    }

    /**
     * 下载远端图片并保存到系统相册（`DCIM/Camera`）。
     */
    fun saveRemoteImageToSystemAlbum(
        context: Context,
        activity: Activity,
        lifecycleScope: LifecycleCoroutineScope,
        remoteUrl: String,
        suggestedName: String,
    ) {
        val normalizedUrl = remoteUrl.trim()
        // A blank URL fails at once, before any permission prompt.
        if (normalizedUrl.isBlank()) {
            ServiceLocator.toaster.show(context.getString(R.string.global_operation_failed))
            return
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ServiceLocator.permissionRequester.request(
                activity,
                listOf(AppPermission.WriteExternalStorage),
            ) { writeResult ->
                when (writeResult) {
                    PermissionResult.Granted -> {
                        performSaveRemoteImageToSystemAlbum(lifecycleScope, context, normalizedUrl, suggestedName)
                    }
                    is PermissionResult.Denied -> {
                        ServiceLocator.toaster.show(context.getString(R.string.toast_permission_denied))
                    }
                }
            }
            return
        }
        performSaveRemoteImageToSystemAlbum(lifecycleScope, context, normalizedUrl, suggestedName)
    }

    private fun performSaveRemoteImageToSystemAlbum(
        scope: LifecycleCoroutineScope,
        context: Context,
        normalizedUrl: String,
        suggestedName: String,
    ) {
        // Mirrors the single-file save: the download and write run on IO, and the outcome becomes
        // one toast.
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                saveRemoteImageToDcimCamera(context.applicationContext, normalizedUrl, suggestedName)
            }
            when (result) {
                is SystemAlbumSaver.SaveToAlbumResult.Success -> {
                    ServiceLocator.toaster.show(context.getString(R.string.photos_save_to_album_ok))
                }
                is SystemAlbumSaver.SaveToAlbumResult.Failure -> {
                    ServiceLocator.toaster.show(context.getString(R.string.photos_save_to_album_failed))
                }
            }
        }
    }

    private fun guessMimeType(file: File): String {
        // An empty extension skips the MimeTypeMap lookup.
        val byExt = file.extension.lowercase().trim()
        val mapped = if (byExt.isNotBlank()) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(byExt)
        } else {
            null
        }
        if (!mapped.isNullOrBlank()) return mapped
        return when {
            LocalMediaTypes.isVideo(file.absolutePath) -> "video/*"
            LocalMediaTypes.isAudio(file.absolutePath) -> "audio/*"
            else -> "image/*"
        }
    }

    /**
     * Counts for one batch save; their sum equals the number of distinct existing files that were
     * attempted.
     */
    data class SaveToAlbumSummary(
        val successCount: Int,
        val failureCount: Int,
    )

    private fun resolveShareMimeType(files: List<File>): String {
        val mimeTypes = files.map { guessMimeType(it) }.distinct()
        if (mimeTypes.size == 1) return mimeTypes.first()
        val majors = mimeTypes.map { it.substringBefore('/') }.distinct()
        if (majors.size == 1) return "${majors.first()}/*"
        return "*/*"
    }

    /**
     * 通过 Coil 获取远端图片，再写入系统相册；完成后删除临时文件。
     */
    private suspend fun saveRemoteImageToDcimCamera(
        context: Context,
        remoteUrl: String,
        suggestedName: String,
    ): SystemAlbumSaver.SaveToAlbumResult {
        // A null preparation (download, decode or write failure) becomes Failure(null) without
        // calling the saver.
        val prepared = prepareRemoteImageFile(context, remoteUrl, suggestedName)
            ?: return SystemAlbumSaver.SaveToAlbumResult.Failure(null)
        // isVideo is false because the prepared file is always an encoded image. The displayName
        // is passed so the album entry does not carry the temp file's name. The finally block
        // deletes the temp file whether the saver returns or throws.
        return try {
            SystemAlbumSaver.saveToDcimCamera(
                context,
                prepared.file,
                prepared.mimeType,
                false,
                prepared.displayName,
            )
        } finally {
            prepared.file.delete()
        }
    }

    /**
     * 将远端图片准备为本地缓存文件。
     */
    private suspend fun prepareRemoteImageFile(
        context: Context,
        remoteUrl: String,
        suggestedName: String,
    ): PreparedRemoteImageFile? {
        val loader = LookCamImageLoaderFactory.messageImageLoader(context)
        val result = runCatching {
            // allowHardware(false) keeps the bitmap in readable memory for toBitmap and compress,
            // and Size.ORIGINAL avoids downscaling. Both cache keys are the URL itself, so entries
            // stored under that key can be reused instead of fetching again.
            val request = ImageRequest.Builder(context)
                .data(remoteUrl)
                .allowHardware(false)
                .size(Size.ORIGINAL)
                .memoryCacheKey(remoteUrl)
                .diskCacheKey(remoteUrl)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .networkCachePolicy(CachePolicy.ENABLED)
                .build()
            loader.execute(request)
        }.getOrNull()
        // Exceptions become null through runCatching, and any non-success result fails this cast,
        // so both end the preparation with null.
        val success = result as? SuccessResult ?: return null
        val drawable = success.drawable
        // Drawables without an intrinsic size report -1, so each side falls back to 1 to give
        // toBitmap valid dimensions.
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 1
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
        val bitmap = drawable.toBitmap(width, height)
        val output = resolveRemoteImagePersistFormat(remoteUrl, suggestedName, bitmap)
        val displayName = buildRemoteImageDisplayName(remoteUrl, suggestedName, output.extension)

        // The mkdirs result is ignored; if the directory cannot be made, createTempFile fails
        // below and the method returns null.
        val targetDir = File(context.cacheDir, REMOTE_IMAGE_EXPORT_DIR).apply {
            mkdirs()
        }
        val target = runCatching {
            // createTempFile adds a unique part to the name, such as remote_preview_<digits>.jpg,
            // so concurrent saves do not overwrite each other.
            File.createTempFile("remote_preview_", ".${output.extension}", targetDir)
        }.getOrNull() ?: return null
        val written = runCatching {
            FileOutputStream(target).use { stream ->
                bitmap.compress(output.compressFormat, output.quality, stream)
            }
        }.getOrDefault(false)
        // A false result from compress or a failed write means the file may be partial, so it is
        // removed before giving up.
        if (!written) {
            target.delete()
            return null
        }
        return PreparedRemoteImageFile(
            file = target,
            mimeType = output.mimeType,
            displayName = displayName,
        )
    }

    private data class PreparedRemoteImageFile(
        val file: File,
        val mimeType: String,
        val displayName: String,
    )

    /**
     * An explicit png extension gives PNG, and jpg or jpeg gives JPEG at quality 95. Anything else
     * depends on the bitmap: with alpha it becomes PNG to keep transparency, otherwise JPEG. For
     * example, a ".webp" source with alpha is saved as PNG.
     */
    private fun resolveRemoteImagePersistFormat(
        remoteUrl: String,
        suggestedName: String,
        bitmap: Bitmap,
    ): RemoteImagePersistFormat {
        val ext = resolveRemoteImageExtension(remoteUrl, suggestedName)
        val pngFormat = RemoteImagePersistFormat(
            extension = "png",
            mimeType = "image/png",
            compressFormat = Bitmap.CompressFormat.PNG,
            quality = 100,
        )
        val jpegFormat = RemoteImagePersistFormat(
            extension = "jpg",
            mimeType = "image/jpeg",
            compressFormat = Bitmap.CompressFormat.JPEG,
            quality = 95,
        )
        return when (ext) {
            "png" -> pngFormat
            "jpg", "jpeg" -> jpegFormat
            else -> if (bitmap.hasAlpha()) pngFormat else jpegFormat
        }
    }

    private fun resolveRemoteImageExtension(remoteUrl: String, suggestedName: String): String {
        // The suggested name's extension wins over the URL. A name without a dot yields "" here,
        // because the missing-delimiter default is "".
        val fromName = suggestedName.substringAfterLast('.', "").trim().lowercase()
        if (fromName in setOf("png", "jpg", "jpeg")) {
            return fromName
        }
        // Takes the last path segment and cuts off the query; for example ".../b.JPEG?x=1" gives
        // "jpeg". Only png, jpg and jpeg are accepted; anything else returns "".
        val fromUrl = remoteUrl.substringAfterLast('/')
            .substringBefore('?')
            .substringAfterLast('.', "")
            .trim()
            .lowercase()
        if (fromUrl in setOf("png", "jpg", "jpeg")) {
            return fromUrl
        }
        return ""
    }

    private fun buildRemoteImageDisplayName(
        remoteUrl: String,
        suggestedName: String,
        extension: String,
    ): String {
        // The base comes from the suggested name or, if that is blank, from the URL's last segment
        // without its query. Its extension is replaced by the output format's. For example, an
        // empty name with URL ".../cat.webp?t=1" and a png output gives "cat.png".
        val urlFileName = remoteUrl.substringAfterLast('/').substringBefore('?')
        val rawName = suggestedName.trim().ifBlank { urlFileName }
        // A name that is only an extension, such as ".png", leaves an empty base and falls back to
        // "message_image". A name without a dot is kept whole.
        val base = rawName.substringBeforeLast('.').ifBlank { "message_image" }
        // Characters in the class, such as slash, backslash, colon, star and quote, become
        // underscores, so "a/b:c" becomes "a_b_c".
        val sanitized = base.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { "message_image" }
        return "$sanitized.$extension"
    }

    /**
     * Ties the file extension and MIME type to the encoder and quality used to write the bitmap.
     */
    private data class RemoteImagePersistFormat(
        val extension: String,
        val mimeType: String,
        val compressFormat: Bitmap.CompressFormat,
        val quality: Int,
    )

    /**
     * A subdirectory of the app cache; each file written into it is deleted once its save attempt
     * finishes.
     */
    private const val REMOTE_IMAGE_EXPORT_DIR = "message-preview-export"
}
