package com.pelvivio.look_cam.ui.more.logs

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.pelvivio.look_cam.R
import java.io.File

/** System intents for log files, shared through the app's FileProvider. */
object LogIntentActions {
    private const val AUTHORITY = "com.view.ppcs.fileprovider"

    /**
     * Opens the share chooser for [file]. Returns false when no URI could be made for it or no
     * chooser could be started.
     */
    fun shareFile(context: Context, file: File, mimeType: String): Boolean =
        runCatching {
            val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                // ClipData carries the read grant on to the app picked in the chooser.
                clipData = ClipData.newUri(context.contentResolver, file.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, context.getString(R.string.media_share))
            if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }.isSuccess
}
