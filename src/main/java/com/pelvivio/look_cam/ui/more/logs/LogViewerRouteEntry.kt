package com.pelvivio.look_cam.ui.more.logs

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.core.content.ContextCompat
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LogViewerRoute
import com.pelvivio.look_cam.stability.logs.LogCompassRepository
import com.pelvivio.look_cam.stability.logs.LogSource
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route layer for the log viewer.
 *
 * This entry owns Android Context, coroutine scope, waiting dialog, toaster,
 * file access, intent helpers, and rotation-safe preview state. It only exposes prepared
 * callbacks to content.
 */
@Composable
fun LogViewerRouteEntry(
    route: LogViewerRoute,
    onNavigateUp: () -> Unit
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val repo = remember(context) {
        LogCompassRepository(
            filesDir = context.filesDir,
            cacheDir = context.cacheDir
        )
    }
    val waitText = resources.getString(R.string.wait)
    val waitDialog = remember(context, waitText) {
        createAppWaitDialog(waitText)
    }
    val scope = rememberCoroutineScope()
    val source = remember(route.logSource) {
        LogSource.fromArg(route.logSource)
    }
    val fileName = remember(route.logFileName) {
        route.logFileName.trim()
    }
    // Saved per entryToken so rotation keeps the flag and the effect below does not reload a shown
    // error; a new token starts over with false.
    var hasLoadedPreview by rememberSaveable(route.entryToken) {
        mutableStateOf(false)
    }
    // Restored through the saver, so rotation keeps a shown error without reading the file again;
    // shown text is saved as Loading and read again.
    var refreshPreview by rememberSaveable(
        route.entryToken,
        stateSaver = LogViewerPreviewStateSaver
    ) {
        mutableStateOf<LogViewerPreviewState>(LogViewerPreviewState.Loading)
    }

    // showWait only controls whether the preview goes back to Loading first; the wait dialog is
    // shown for any non-blank name.
    val loadPreview: (Boolean) -> Unit = { showWait ->
        if (showWait) {
            refreshPreview = LogViewerPreviewState.Loading
        }
        scope.launch {
            // A blank name fails before any disk access or wait dialog.
            if (fileName.isBlank()) {
                refreshPreview = LogViewerPreviewState.Error(
                    message = resources.getString(R.string.global_operation_failed)
                )
                hasLoadedPreview = true
                return@launch
            }
            waitDialog.show(waitText)
            // Any exception or null result from the read ends up as the same Error state.
            val content = runCatching {
                withContext(Dispatchers.IO) {
                    repo.readTailText(
                        source = source,
                        fileName = fileName,
                        maxBytes = 300_000
                    )
                }
            }.getOrNull()
            // Dismissed before either outcome is applied, so neither path leaves the dialog open.
            waitDialog.dismiss()
            if (content == null) {
                refreshPreview = LogViewerPreviewState.Error(
                    message = resources.getString(R.string.global_operation_failed)
                )
                hasLoadedPreview = true
                return@launch
            }
            refreshPreview = LogViewerPreviewState.Content(text = content)
            hasLoadedPreview = true
        }
    }

    // Only runs a load while hasLoadedPreview is false or the preview is Loading; every load path
    // sets it true, so a failed load is not retried on its own.
    LaunchedEffect(route.entryToken, hasLoadedPreview) {
        if (!hasLoadedPreview || refreshPreview is LogViewerPreviewState.Loading) {
            loadPreview(true)
        }
    }
    // Closes the dialog when the screen leaves composition, even during a load.
    DisposableEffect(waitDialog) {
        onDispose {
            waitDialog.dismiss()
        }
    }

    LogViewerScreen(
        title = fileName.ifBlank { resources.getString(R.string.log_compass_title) },
        state = refreshPreview,
        onNavigateUp = onNavigateUp,
        onShareClick = {
            scope.launch {
                val file = runCatching {
                    withContext(Dispatchers.IO) {
                        repo.getFile(source, fileName)
                    }
                }.getOrNull()
                if (file == null) {
                    ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
                    return@launch
                }
                LogIntentActions.shareFile(
                    context = context,
                    file = file,
                    mimeType = guessLogMimeType(file.name)
                )
            }
        },
        onCopyClick = {
            val content = (refreshPreview as? LogViewerPreviewState.Content)?.text.orEmpty()
            if (refreshPreview !is LogViewerPreviewState.Content) {
                ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
                return@LogViewerScreen
            }
            val clipboard = ContextCompat.getSystemService(context, ClipboardManager::class.java)
            if (clipboard == null) {
                ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
                return@LogViewerScreen
            }
            clipboard.setPrimaryClip(
                ClipData.newPlainText(fileName, content)
            )
            ServiceLocator.toaster.show(resources.getString(R.string.log_viewer_copy_ok))
        },
        onRetryClick = {
            loadPreview(true)
        }
    )
}

private fun guessLogMimeType(fileName: String): String {
    // Locale.ROOT keeps the suffix check independent of the device language.
    val lower = fileName.lowercase(Locale.ROOT)
    return if (lower.endsWith(".zip")) {
        "application/zip"
    } else {
        "text/plain"
    }
}

/**
 * Each state is stored as [tag, text, message], e.g. Error("x") becomes ["error", "", "x"]; a
 * missing or unknown tag restores Loading. Content is stored as Loading so its text is read again
 * after restore.
 */
private val LogViewerPreviewStateSaver = listSaver<LogViewerPreviewState, Any>(
    save = { state ->
        when (state) {
            LogViewerPreviewState.Loading -> listOf("loading", "", "")
            is LogViewerPreviewState.Content -> listOf("loading", "", "")
            is LogViewerPreviewState.Error -> listOf("error", "", state.message)
        }
    },
    restore = { values ->
        when (values.firstOrNull() as? String) {
            "content" -> LogViewerPreviewState.Content(
                text = values.getOrElse(1) { "" } as String
            )

            "error" -> LogViewerPreviewState.Error(
                message = values.getOrElse(2) { "" } as String
            )

            else -> LogViewerPreviewState.Loading
        }
    }
)
