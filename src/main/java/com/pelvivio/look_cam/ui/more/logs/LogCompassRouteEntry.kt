/*
 * Shows a browser for log files: the user picks a log source, the files of that source are listed
 * off the main thread through LogCompassRepository, and screen callbacks run export, clear, share,
 * delete and navigation. The selected source is saved as its arg string, and the row list and
 * loading flag are keyed on it, so switching source starts from an empty, loading state that the
 * LaunchedEffect then fills. Confirmations and the long-press action sheet go through
 * ServiceLocator.dialogs, and outcomes are reported as toasts. After a clear or delete, the list
 * is reloaded without showing the loading state.
 */
package com.pelvivio.look_cam.ui.more.logs

import android.content.res.Resources
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LogViewerRoute
import com.pelvivio.look_cam.stability.logs.LogCompassRepository
import com.pelvivio.look_cam.stability.logs.LogSource
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog
import com.pelvivio.look_cam.ui.dialog.onRouteExit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Rows are flattened as: count, then source arg, file name, modified time and size per row.
private val LogFileRowUiListSaver: Saver<List<LogFileRowUi>, Any> =
    listSaver(
        save = { rows ->
            buildList {
                add(rows.size)
                rows.forEach { ui ->
                    add(ui.source.argValue)
                    add(ui.fileName)
                    add(ui.lastModifiedAtMs)
                    add(ui.sizeBytes)
                }
            }
        },
        restore = { restored ->
            val size = restored.firstOrNull() as? Int ?: return@listSaver emptyList()
            buildList(size) {
                // Index 0 holds the row count, so fields start at 1 and each row takes four slots;
                // with two rows the list has nine entries and the second row reads slots 5 to 8.
                var i = 1
                repeat(size) {
                    // A missing or non-String source arg is passed on as null to
                    // LogSource.fromArg, while missing names and numbers fall back to an empty
                    // name and 0L.
                    val sourceArg = restored[i] as? String
                    val fileName = restored[i + 1] as? String ?: ""
                    val modifiedAt = restored[i + 2] as? Long ?: 0L
                    val sizeBytes = restored[i + 3] as? Long ?: 0L
                    i += 4
                    add(
                        LogFileRowUi(
                            source = LogSource.fromArg(sourceArg),
                            fileName = fileName,
                            lastModifiedAtMs = modifiedAt,
                            sizeBytes = sizeBytes,
                        ),
                    )
                }
            }
        },
    )

@Composable
fun LogCompassRouteEntry(
    onNavigateUp: () -> Unit,
    onNavigateToViewer: (LogViewerRoute) -> Unit,
    @Suppress("UNUSED_PARAMETER") onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // The repository is built from the context's files and cache directories and is rebuilt only
    // when the context changes.
    val repository = remember(context) {
        LogCompassRepository(
            filesDir = context.filesDir,
            cacheDir = context.cacheDir,
        )
    }
    val waitText = resources.getString(R.string.wait)
    // The wait dialog is kept across recompositions and recreated only if the context or the
    // localized wait text changes.
    val waitDialog = remember(context, waitText) {
        createAppWaitDialog(waitText)
    }
    val scope = rememberCoroutineScope()
    // The source is held as its arg string so it survives saved state; XLOG is the first source
    // shown.
    val selectedSource = rememberSaveable { mutableStateOf(LogSource.XLOG.argValue) }
    val source = remember(selectedSource.value) { LogSource.fromArg(selectedSource.value) }
    // Keying on the selected source drops the saved rows whenever the source changes, so rows from
    // one source are never shown under another.
    val rows = rememberSaveable(selectedSource.value, stateSaver = LogFileRowUiListSaver) {
        mutableStateOf(emptyList<LogFileRowUi>())
    }
    // Starts true for each newly selected source, which is what makes the LaunchedEffect below
    // load it; a restored false value skips that load.
    val isLoading = rememberSaveable(selectedSource.value) {
        mutableStateOf(true)
    }

    // Reloads the rows of the current source off the main thread.
    fun loadList(scope: CoroutineScope, loading: Boolean) {
        // Callers pass false when refreshing after a change, so the current rows stay on screen
        // instead of a loading state.
        isLoading.value = loading
        scope.launch {
            val loaded = withContext(Dispatchers.IO) {
                repository.listFiles(source).map { file ->
                    LogFileRowUi(
                        source = source,
                        fileName = file.name,
                        lastModifiedAtMs = file.lastModified(),
                        sizeBytes = file.length(),
                    )
                }
            }
            // Runs back on the composition's scope after the IO work, so the state writes happen
            // there rather than on the IO dispatcher.
            rows.value = loaded
            isLoading.value = false
        }
    }

    // The state object is rebuilt only when the source, the row list or the loading flag changes.
    val screenState = remember(source.ordinal, rows.value, isLoading.value) {
        LogCompassScreenState(
            source = source,
            rows = rows.value,
            isLoading = isLoading.value,
        )
    }

    LaunchedEffect(selectedSource.value) {
        // After a configuration change, the restored rows come back with isLoading false, so no
        // disk read is repeated.
        if (isLoading.value) {
            loadList(scope, loading = true)
        }
    }

    DisposableEffect(waitDialog) {
        // Hands the wait dialog to onRouteExit when this entry leaves composition.
        onDispose { waitDialog.onRouteExit() }
    }

    val switchSource: (LogSource) -> Unit = f@{
        // Re-selecting the current source is ignored; writing the same arg would otherwise still
        // leave the saved rows untouched, but this avoids any state write.
        if (it == source) return@f
        selectedSource.value = it.argValue
    }

    val exportZip: () -> Unit = zipExport@{
        scope.launch {
            waitDialog.show(waitText)
            // Any exception from building the zip becomes null, so the failure toast below covers
            // both a thrown error and a file that was not created.
            val zip = runCatching {
                withContext(Dispatchers.IO) {
                    repository.exportZip(source)
                }
            }.getOrNull()
            // Dismissed before the result is checked, so the wait dialog closes on both success
            // and failure.
            waitDialog.dismiss()

            if (zip == null || !zip.exists()) {
                ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
                return@launch
            }
            LogIntentActions.shareFile(context, zip, mimeType = "application/zip")
        }
    }

    val clearAll: () -> Unit = clearAll@{
        scope.launch {
            val result = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.log_compass_clear_title).asUiText()
                    message = resources.getString(R.string.log_compass_clear_message).asUiText()
                    confirm("clear", resources.getString(R.string.log_compass_clear_action))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                },
            )
            // Any result other than a confirmation, such as cancel or dismissal, leaves the files
            // untouched.
            if (result !is AlertResult.Confirmed) return@launch

            val deleted = withContext(Dispatchers.IO) {
                repository.clearAll(source)
            }
            // The count returned by clearAll is formatted into the done message.
            ServiceLocator.toaster.show(
                resources.getString(R.string.log_compass_clear_done_format, deleted),
            )
            loadList(scope, loading = false)
        }
    }

    val openViewer: (LogFileRowUi) -> Unit = { ui ->
        onNavigateToViewer(LogViewerRoute(ui.source.argValue, ui.fileName))
    }

    val shareSingle: (LogFileRowUi) -> Unit = shareSingle@{ ui ->
        scope.launch {
            val file = runCatching {
                withContext(Dispatchers.IO) {
                    // The file is looked up again by name in the source's current listing, so a
                    // file removed since the list was shown yields the failure toast instead of a
                    // share.
                    repository.listFiles(ui.source).firstOrNull { it.name == ui.fileName }
                }
            }.getOrNull()

            if (file == null) {
                ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
                return@launch
            }
            LogIntentActions.shareFile(
                context = context,
                file = file,
                mimeType = guessLogMimeType(file.name),
            )
        }
    }

    val confirmDelete: (LogFileRowUi) -> Unit = deleteSingle@{ ui ->
        scope.launch {
            val result = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                    message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                    confirm("delete", resources.getString(R.string.media_delete))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                },
            )
            if (result !is AlertResult.Confirmed) return@launch

            val ok = withContext(Dispatchers.IO) {
                repository.delete(ui.source, ui.fileName)
            }
            if (ok) {
                ServiceLocator.toaster.show(resources.getString(R.string.media_delete_success))
            } else {
                ServiceLocator.toaster.show(resources.getString(R.string.media_delete_failed))
            }
            loadList(scope, loading = false)
        }
    }

    val showItemActions: (LogFileRowUi) -> Unit = showActions@{ ui ->
        scope.launch {
            val actions = arrayListOf<Pair<Int, () -> Unit>>()
            // The order of these pairs is the order of the sheet items, and each item id carries
            // its index, so r.index selects the matching pair.
            actions += R.string.media_open to { openViewer(ui) }
            actions += R.string.media_share to { shareSingle(ui) }
            actions += R.string.media_delete to { confirmDelete(ui) }

            val r = ServiceLocator.dialogs.actionSheet(
                ActionSheetSpec {
                    title = ui.fileName.asUiText()
                    cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                    actions.forEachIndexed { index, (labelRes, _) ->
                        item(id = "action_$index", label = resources.getString(labelRes))
                    }
                },
            )
            if (r !is ActionSheetResult.ItemSelected) return@launch
            // Runs the chosen action, which starts its own coroutine on the same scope.
            actions[r.index].second()
        }
    }

    LogCompassScreen(
        state = screenState,
        onNavigateUp = onNavigateUp,
        onSourceSelected = switchSource,
        onExportZipClick = exportZip,
        onClearAllClick = clearAll,
        onRowClick = openViewer,
        onRowLongClick = showItemActions,
    )
}

/**
 * Only a name ending in ".zip", in any case, maps to application/zip; for example "Logs.ZIP" is
 * zip and "app.log" is text/plain. Lowercasing with Locale.ROOT keeps the check independent of the
 * device locale.
 */
private fun guessLogMimeType(fileName: String): String {
    val lower = fileName.lowercase(Locale.ROOT)
    return when {
        lower.endsWith(".zip") -> "application/zip"
        else -> "text/plain"
    }
}
