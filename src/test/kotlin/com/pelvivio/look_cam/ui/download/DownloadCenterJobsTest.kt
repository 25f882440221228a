/*
 * Runs the download center end to end against a local HTTP camera cloud server that serves a temp
 * folder. setUp writes four one-second H.264 clips with the ffmpeg command line and links the
 * system ffmpeg and ffprobe into the app's native library folder, where the remuxer runs them. It
 * then builds the cloud repository and DownloadCenterRepository over that server. The tests wait
 * on uiState until no task is active and every expected id is in history, and they read
 * completionTips through an async that is subscribed before the enqueue. tearDown stops the server
 * and deletes the folder.
 */
package com.pelvivio.look_cam.ui.download

import android.app.Application
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporterImpl
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudVideoRemuxer
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.media.CachedMediaRepository
import com.pelvivio.look_cam.repository.media.LocalMediaRepository
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import com.pelvivio.stub.server.CameraCloudServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The download center over cloud clips from the server stand-in, built as ServiceLocator builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadCenterJobsTest {
    /**
     * Root folder the server serves; clips and device info go under devices/<virtual id>, and
     * tearDown deletes it.
     */
    private lateinit var data: File
    private lateinit var clips: File
    private lateinit var server: CameraCloudServer
    private lateinit var app: Application
    private lateinit var center: DownloadCenterRepository
    /**
     * Requests carry this id as given, while the server folders use the virtual form from
     * PpcsIdConverter.
     */
    private val deviceId = "TESTCAM-000123-ABCDE"
    /**
     * Base time in seconds for the clip file names; requests pass it multiplied by 1000.
     */
    private val begin = 1714550400L

    /** Writes cloud clip [fileId] as a 1-second raw H.264 stream (the format the server stand-in serves). */
    private fun writeClip(fileId: Int) {
        // For fileId 2 the start is begin + 120, giving the file "2_<begin+120>_<begin+121>.h264".
        // Clips sit one minute apart, and each name spans one second.
        val start = begin + fileId * 60
        val out = File(clips, "${fileId}_${start}_${start + 1}.h264")
        // The lavfi testsrc input generates a synthetic 160x120 picture at 15 fps. -t 1 keeps one
        // second of it, and -f h264 writes a raw stream with no container.
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15",
            "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "h264", out.absolutePath)
            .redirectErrorStream(true).start()
        // stderr is merged into stdout and drained before waitFor, so ffmpeg cannot block on a
        // full pipe; a non-zero exit fails setup.
        p.inputStream.readBytes()
        assertEquals(0, p.waitFor())
    }

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        data = Files.createTempDirectory("download-center").toFile()
        // The clip folder is named by the trimmed virtual id, not by deviceId.
        val cloudId = PpcsIdConverter.realToVirtual(deviceId).trim()
        clips = File(data, "devices/$cloudId/clips").apply { mkdirs() }
        File(data, "devices/$cloudId/info.properties").writeText("support=1\nupload=1\n")
        (1..4).forEach(::writeClip)
        server = CameraCloudServer(data).start()
        // As in CloudServerJobsTest: the remuxer runs Debian's ffmpeg from nativeLibraryDir.
        val libDir = File(app.applicationInfo.nativeLibraryDir ?: File(app.filesDir, "lib").path).apply { mkdirs() }
        // nativeLibraryDir may be null here, so a folder under filesDir is used instead and
        // written back for the remuxer to read.
        app.applicationInfo.nativeLibraryDir = libDir.absolutePath
        for ((name, target) in listOf("libffmpeg.so" to "/usr/bin/ffmpeg", "libffprobe.so" to "/usr/bin/ffprobe")) {
            val link = File(libDir, name)
            // createSymbolicLink throws if the file already exists, so links are made only when
            // missing.
            if (!link.exists()) Files.createSymbolicLink(link.toPath(), File(target).toPath())
        }
        val cloudRepository = NetworkCloudRepository(
            context = app,
            logger = NoOpLogger,
            networkClient = NetworkClientFactory.create(baseUrl = server.url, debuggable = true, logger = NoOpLogger),
            cloudRegionPrefs = MmkvCloudRegionPrefs(app),
            cloudVideoRemuxer = FfmpegCliCloudVideoRemuxer(app, NoOpLogger),
            cloudDownloadAudioExporter = CloudDownloadAudioExporterImpl(NoOpLogger),
            cloudDownloadAudioMuxer = FfmpegCliCloudDownloadAudioMuxer(context = app, logger = NoOpLogger),
        )
        // The SD side is NoSdCard, and each refresh store is a fresh in-memory one, so no state is
        // shared between tests.
        center = DownloadCenterRepository(
            cloudRepository = cloudRepository,
            deviceFileRepository = NoSdCard,
            mediaRepository = CachedMediaRepository(delegate = LocalMediaRepository(localDataSource = LocalMediaDataSource(app, NoOpLogger))),
            cloudRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            sdRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            localMediaRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            store = MmkvDownloadCenterStore(app),
            logger = NoOpLogger,
            notificationController = AndroidDownloadNotificationController(app, NoOpLogger),
        )
    }

    @After
    fun tearDown() {
        server.stop()
        data.deleteRecursively()
    }

    /**
     * The task id is "task-<fileId>", so tests can find tasks by id; fileId and "clip<fileId>" go
     * along, and begin is converted to milliseconds.
     */
    private fun request(fileId: Int) = CloudDownloadRequest("task-$fileId", deviceId, "Cam", fileId, "clip$fileId", begin * 1000)

    /**
     * Suspends until a uiState value has no active task and all given ids in history; after 60 s
     * withTimeout throws and the test fails.
     */
    private suspend fun awaitFinished(vararg taskIds: String): DownloadCenterUiState = withTimeout(60_000) {
        center.uiState.first { state -> state.activeTasks.isEmpty() && state.historyTasks.map { it.taskId }.containsAll(taskIds.toList()) }
    }

    /**
     * UNDISPATCHED runs the coroutine up to its first suspension at once, so the collector is
     * already waiting on completionTips before the caller enqueues. Each call yields only the next
     * single tip.
     */
    private fun CoroutineScope.nextTip() = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(60_000) { center.completionTips.first() } }

    @Test
    fun listsTasksCancelsQueuedOneAndGivesOneTipForTheBatch() = runBlocking {
        // Taken before the enqueue so the batch's tip cannot pass unseen.
        val tip = nextTip()
        val ids = center.enqueueCloudDownloads((1..4).map(::request))
        // Three cloud downloads run at once; the fourth waits in the queue and is canceled there.
        val active = center.uiState.value.activeTasks
        // Right after the enqueue, all four tasks are listed as active, including the queued one.
        assertEquals(ids.toSet(), active.map { it.taskId }.toSet())
        assertEquals(DownloadTaskStatus.Queued, active.single { it.taskId == "task-4" }.status)
        // task-4 is canceled while still queued, before it starts.
        center.cancelTask("task-4")

        val done = awaitFinished(*ids.toTypedArray())
        val byId = done.historyTasks.associate { it.taskId to it.status }
        assertEquals(DownloadTaskStatus.Canceled, byId["task-4"])
        // distinct collapses to the single element Succeeded only if tasks 1 to 3 all succeeded.
        assertEquals(listOf(DownloadTaskStatus.Succeeded), (1..3).map { byId["task-$it"] }.distinct())
        // One event covers the whole batch: three succeeded, none failed and one canceled. This
        // matches the count order in the failure test below.
        assertEquals(DownloadCompletionTipEvent(3, 0, 1), tip.await())

        // A finished download opens through the app's FileProvider.
        val path = done.historyTasks.single { it.taskId == "task-1" }.localPath!!
        // Bytes 4 to 8 of an MP4 file are the "ftyp" box type, so the raw .h264 clip was remuxed
        // into MP4.
        assertEquals("ftyp", String(File(path).readBytes().copyOfRange(4, 8)))
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths, so this also checks where the download was saved.
        val uri = FileProvider.getUriForFile(app, "com.view.ppcs.fileprovider", File(path))
        assertEquals("com.view.ppcs.fileprovider", uri.authority)
    }

    @Test
    fun failedDownloadIsRetriedAndNamedInTheTip() = runBlocking {
        // Clip 9 is not on the server yet: the download fails and its tip names it.
        val failedTip = nextTip()
        // No clip 9 exists under the clips folder, so this download ends as Failed.
        center.enqueueCloudDownloads(listOf(request(9)))
        assertEquals(DownloadTaskStatus.Failed, awaitFinished("task-9").historyTasks.single { it.taskId == "task-9" }.status)
        assertEquals(DownloadCompletionTipEvent(0, 1, 0, "clip9", DownloadTaskStatus.Failed), failedTip.await())

        // Writing the clip now lets the retry find it on the server.
        writeClip(9)
        // A new collector is needed because the previous async already completed with the failure
        // tip.
        val tip = nextTip()
        center.retryTask("task-9")
        assertEquals(DownloadCompletionTipEvent(1, 0, 0, "clip9", DownloadTaskStatus.Succeeded), tip.await())
        val task = center.uiState.value.historyTasks.single { it.taskId == "task-9" }
        assertEquals(DownloadTaskStatus.Succeeded, task.status)
        // A non-empty file at localPath shows the retry actually downloaded data.
        assertTrue(File(task.localPath!!).length() > 0)
    }

    /** The SD side is not used by these cloud downloads. */
    private object NoSdCard : DeviceFileRepository {
        /**
         * Every SD call except getDownloadedTfVideoPath throws through error(), so any SD access
         * during these tests fails at once.
         */
        override suspend fun loadTfVideoList(deviceId: String, password: String, page: Int, count: Int) = error("no SD")
        override fun getDownloadedTfVideoPath(deviceId: String, fileName: String, totalBytes: Long): String? = null
        override suspend fun downloadTfVideo(
            deviceId: String, password: String, remotePath: String, fileName: String, totalBytes: Long,
            lastModifiedMs: Long?, isCanceled: () -> Boolean, onProgress: (Long, Long) -> Unit,
        ): AppResult<String> = error("no SD")
        override suspend fun deleteTfFiles(deviceId: String, password: String, remotePaths: List<String>) = error("no SD")
    }
}
