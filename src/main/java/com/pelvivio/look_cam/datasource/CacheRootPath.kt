/*
 * Resolves the single base directory for cached data.
 */
package com.pelvivio.look_cam.datasource

import android.content.Context
import java.io.File

/**
 * 统一缓存根路径：外部私有目录 LookCam，不可用时回退到 filesDir。
 */
object CacheRootPath {
    fun get(context: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, which selects the
        // internal fallback.
        return context.getExternalFilesDir(LOOKCAM_DIR_NAME) ?: context.filesDir
    }

    private const val LOOKCAM_DIR_NAME = "LookCam"
}
