/*
 * Exercises LogCompassRepository over the app's filesDir and cacheDir together with the Compose
 * log screens. One test writes a real crash report by installing CrashHandler and calling its
 * handler directly; it then lists, reads, shows, zips and clears the report. Another test lays out
 * two xlog files with set modification times and checks their order, size and the empty-state text
 * after clearing. The last test checks that a name with a parent-directory step is refused. The
 * RuleChain registers the host activity before the compose rule runs.
 */
package com.pelvivio.look_cam.ui.more

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.stability.CrashBreadcrumbs
import com.pelvivio.look_cam.stability.CrashHandler
import com.pelvivio.look_cam.stability.logs.LogCompassRepository
import com.pelvivio.look_cam.stability.logs.LogSource
import com.pelvivio.look_cam.ui.more.logs.LogCompassScreen
import com.pelvivio.look_cam.ui.more.logs.LogCompassScreenState
import com.pelvivio.look_cam.ui.more.logs.LogViewerPreviewState
import com.pelvivio.look_cam.ui.more.logs.LogViewerScreen
import com.pelvivio.look_cam.ui.more.logs.loadLogFileRows
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import com.pelvivio.look_cam.testing.RegisterComposeHostActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The crash and xlog files the app wrote are listed, shown, zipped and cleared. */
// App does not compile yet (it needs ServiceLocator), so the plain Application hosts these.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LogsTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComposeHostActivity()).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()

    // Built as the log routes build it.
    private val repository = LogCompassRepository(filesDir = context.filesDir, cacheDir = context.cacheDir)

    private fun writeCrashReport() {
        // The previous default handler is saved, and a no-op replaces it before
        // CrashHandler.install. Any handler in place at install time is then harmless, and the
        // finally block restores the original for later tests.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            CrashHandler.install(context)
            // Recorded before the crash, so it shows in the report as "media=scroll
            // detail=page=1".
            CrashBreadcrumbs.recordMediaEvent(message = "scroll", detail = "page=1")
            // Calls the installed handler directly on this thread; nothing is actually thrown.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun crashReportIsListedShownZippedAndCleared() {
        writeCrashReport()
        val rows = runBlocking { loadLogFileRows(repository, LogSource.CRASH) }
        assertEquals(1, rows.size)
        val name = rows.single().fileName
        assertTrue(name.startsWith("crash_"))

        val text = repository.readTailText(LogSource.CRASH, name)
        assertTrue(text.contains("IllegalStateException: boom"))
        assertTrue(text.contains("media=scroll detail=page=1"))
        compose.setContent {
            LogViewerScreen(
                title = name,
                state = LogViewerPreviewState.Content(text),
                onNavigateUp = {},
                onShareClick = {},
                onCopyClick = {},
                onRetryClick = {},
            )
        }
        // Substring match; the first node is taken because the text can appear in more than one
        // node.
        compose.onAllNodesWithText("boom", substring = true)[0].assertIsDisplayed()

        val zip = repository.exportZip(LogSource.CRASH)
        // The zip holds exactly the crash file under its bare name, with no folder prefix.
        ZipFile(zip).use { assertEquals(listOf(name), it.entries().toList().map { e -> e.name }) }

        // clearAll returns how many files it deleted, one here.
        assertEquals(1, repository.clearAll(LogSource.CRASH))
        assertTrue(repository.listFiles(LogSource.CRASH).isEmpty())
    }

    @Test
    fun listShowsXlogFilesNewestFirstAndEmptyFolderSaysSo() {
        val dir = File(context.filesDir, "logs/xlog").apply { mkdirs() }
        // Modification times are set explicitly, so the order depends on mtime; the later new.xlog
        // holds 2 bytes, matching the first row's size.
        File(dir, "old.xlog").apply { writeText("a"); setLastModified(1_000_000L) }
        File(dir, "new.xlog").apply { writeText("bb"); setLastModified(2_000_000L) }
        val rows = runBlocking { loadLogFileRows(repository, LogSource.XLOG) }
        assertEquals(listOf("new.xlog", "old.xlog"), rows.map { it.fileName })
        assertEquals(2L, rows.first().sizeBytes)

        // A mutable state lets the later assignment recompose the same screen with new rows,
        // without a second setContent.
        val state = androidx.compose.runtime.mutableStateOf(LogCompassScreenState(LogSource.XLOG, rows, false))
        compose.setContent {
            LogCompassScreen(
                state = state.value,
                onNavigateUp = {},
                onSourceSelected = {},
                onExportZipClick = {},
                onClearAllClick = {},
                onRowClick = {},
                onRowLongClick = {},
            )
        }
        compose.onNodeWithText("new.xlog").assertIsDisplayed()

        repository.clearAll(LogSource.XLOG)
        // After clearing, the reloaded rows are empty, so the screen should show its empty hint.
        state.value = LogCompassScreenState(LogSource.XLOG, runBlocking { loadLogFileRows(repository, LogSource.XLOG) }, false)
        compose.onNodeWithText(context.getString(R.string.log_compass_empty_hint)).assertIsDisplayed()
    }

    @Test
    fun pathTraversalNameIsRejected() {
        // The name "../secret" must be refused with IllegalArgumentException.
        val result = runCatching { repository.readTailText(LogSource.XLOG, "../secret") }
        assertTrue(result.exceptionOrNull() is IllegalArgumentException)
    }
}
