/*
 * Starts MainActivity against a local camera cloud server and a temporary folder that serves as
 * the camera's SD card. It drives the Videos tab through the UI: paging the SD list, deleting on
 * the camera, downloading, playing a file over P2P, opening a download through the FileProvider
 * and cancelling in the download center. Class setup points the app at the server and camera
 * through system properties. Before each test, StartRule fills the SD folder with recordings and
 * saves the camera as a device; its tearDown deletes the folder. The waits are long because every
 * transfer passes through the server.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.testing.StartRule
import com.pelvivio.look_cam.testing.clickDialog
import com.pelvivio.look_cam.testing.dialogText
import com.pelvivio.look_cam.ui.device.live.latestPreviewFrame
import com.pelvivio.look_cam.ui.download.DownloadTaskStatus
import com.pelvivio.look_cam.ui.download.SdDownloadRequest
import com.pelvivio.look_cam.navigation.DownloadCenterRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.stub.server.CameraCloudServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Videos tab's SD list, device file playback and the download center from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class VideosFromStartTest {
    companion object {
        private const val CAM = "PPCS-000432-FILES"
        private var server: CameraCloudServer? = null

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Maps the camera id to password pw2, the same password addDevice saves below.
            System.setProperty("lookcam.camera.ids", "$CAM=pw2")
            server = CameraCloudServer(Files.createTempDirectory("videos-server").toFile()).start()
            // Set after start() so that url is the running server's address.
            System.setProperty("lookcam.server.url", server!!.url)
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            server?.stop()
            System.clearProperty("lookcam.server.url")
            // lookcam.camera.sd is set in each test by the reset rule but cleared only once, here,
            // after the class.
            System.clearProperty("lookcam.camera.sd")
        }
    }

    private val sd = TemporaryFolder()

    /** 32 recordings (one page is 30), 20 KiB each; the camera is saved in the app. */
    @get:Rule(order = 0) val reset = StartRule(tearDown = { sd.delete() }) {
        // Rule order 0 runs before the compose rule's order 1, so the SD files and the saved
        // camera exist before MainActivity starts.
        sd.create()
        System.setProperty("lookcam.camera.sd", sd.root.path)
        // Each file's bytes begin at its own index i, so files differ in content and the download
        // checks compare exact bytes.
        for (i in 0 until 32) sd.newFile(name(i)).writeBytes(ByteArray(20 * 1024) { (it + i).toByte() })
        runBlocking { ServiceLocator.deviceRepository.addDevice(CAM, "Door", "pw2") }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val navigator get() = compose.activity.requireLookCamNavigator()

    /**
     * For example, i = 31 gives 20240101_003100.mp4 and i = 0 gives 20240101_000000.mp4, so names
     * sort by index.
     */
    private fun name(i: Int) = "20240101_%02d%02d00.mp4".format(i / 60, i % 60)

    private fun text(id: Int) = compose.activity.getString(id)

    /**
     * Searches the unmerged tree, so text inside merged rows is still found.
     */
    private fun shows(value: String) = compose.onAllNodesWithText(value, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Start, Videos tab, SD card segment: the camera's first page is listed. */
    private fun openSdList() {
        // The More tab label is taken as the sign that the main shell is on screen.
        compose.waitUntil(30_000) { shows(text(R.string.tabbar_more)) }
        compose.onNodeWithText(text(R.string.tabbar_videos), useUnmergedTree = true).performClick()
        compose.onNodeWithText(text(R.string.cloudsd_segment_sd)).performClick()
        // The first file name showing means page one has come back from the camera.
        compose.waitUntil(60_000) { shows(name(0)) }
    }

    private fun selectAndDo(file: String, action: Int) {
        compose.onNodeWithText(text(R.string.cloudsd_action_edit)).performClick()
        compose.onNodeWithText(file).performClick()
        // Matches only a clickable node with the action text, not other nodes sharing that text.
        compose.onNode(hasText(text(action)) and androidx.compose.ui.test.hasClickAction()).performClick()
    }

    @Test
    fun sdListPagesDeletesOnTheCameraAndDownloads() {
        openSdList()
        // The end of the first page asks the camera for the second.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(30)
        // Index 31 exists only after page two has loaded, so the scroll is retried until it
        // succeeds and the 32nd file shows.
        compose.waitUntil(45_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(31) }.isSuccess && shows(name(31)) }
        // Scrolls back to the top so that name(0) and name(1) can be tapped.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)

        selectAndDo(name(1), R.string.cloudsd_action_delete)
        compose.clickDialog(text(R.string.media_delete))
        // Both the file in the SD folder and its row in the list must be gone.
        compose.waitUntil(45_000) { !File(sd.root, name(1)).exists() && !shows(name(1)) }

        selectAndDo(name(0), R.string.cloudsd_download)
        // Downloads land in the cache root's Video folder, named by the camera id, a dash and the
        // SD file name.
        val saved = File(CacheRootPath.get(compose.activity), "Video/$CAM-${name(0)}")
        compose.waitUntil(60_000) { saved.isFile }
        // The saved copy must match the SD file byte for byte.
        assertTrue(File(sd.root, name(0)).readBytes().contentEquals(saved.readBytes()))
    }

    @Test
    fun sdFilePlaysOverP2pFromTheList() {
        // 300 KiB: the camera plays it as 30 s of pictures, 10 a second.
        File(sd.root, name(0)).writeBytes(ByteArray(300 * 1024))
        openSdList()
        compose.onNodeWithText(name(0)).performClick()
        compose.clickDialog(text(R.string.cloudsd_play))
        // A preview frame on the window shows that the stream reached the player view.
        compose.waitUntil(60_000) { latestPreviewFrame(compose.activity.window.decorView) != null }
        // Waits for the exact time label the player shows two seconds into playback.
        compose.waitUntil(30_000) { shows("00:02/00:00") }
    }

    @Test
    fun aDownloadedFileOpensThroughTheFileProvider() {
        openSdList()
        selectAndDo(name(2), R.string.cloudsd_download)
        val saved = File(CacheRootPath.get(compose.activity), "Video/$CAM-${name(2)}")
        // Also waits for all 20 KiB, so the file is not treated as saved while it is still being
        // written.
        compose.waitUntil(60_000) { saved.isFile && saved.length() == 20 * 1024L }
        // Dismisses the completion dialog if one is showing.
        if (shows(text(R.string.global_done))) compose.onNodeWithText(text(R.string.global_done)).performClick()
        val started = org.robolectric.Shadows.shadowOf(compose.activity.application)
        // Drains earlier started activities, so the next one read is the player launch.
        while (started.nextStartedActivity != null) Unit // the download's permission request
        // A video player is installed.
        val player = android.content.ComponentName("org.example.player", "org.example.player.Play")
        org.robolectric.Shadows.shadowOf(compose.activity.packageManager).apply {
            addActivityIfNotPresent(player)
            // The filter matches content URIs of any video type, which the play intent must
            // resolve to.
            addIntentFilterForActivity(player, android.content.IntentFilter(android.content.Intent.ACTION_VIEW).apply {
                addCategory(android.content.Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
                addDataType("video/*")
            })
        }
        compose.onNodeWithText(name(2)).performClick()
        compose.clickDialog(text(R.string.cloudsd_play))
        val intent = started.nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, intent.action)
        assertEquals("video/*", intent.type)
        assertEquals("content" to "com.view.ppcs.fileprovider", intent.data!!.scheme to intent.data!!.authority)
        // The content URI names the saved file.
        assertEquals(androidx.core.content.FileProvider.getUriForFile(compose.activity, "com.view.ppcs.fileprovider", saved), intent.data)
        // The player can read the file only through this granted read permission.
        assertTrue(intent.flags and android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * Returns the status of the first history task with this display name, or null if the history
     * holds none.
     */
    private fun status(file: String) =
        ServiceLocator.downloadCenterRepository.uiState.value.historyTasks.firstOrNull { it.displayName == file }?.status

    @Test
    fun downloadCenterCancelsAnActiveTaskAndTipsIt() {
        // 8 MiB take the camera about 8 s to send. Leaving the SD list cancels its downloads, so the
        // task is queued as the list does and the download center is opened on top of the shell.
        File(sd.root, name(3)).writeBytes(ByteArray(8 shl 20))
        compose.waitUntil(30_000) { shows(text(R.string.tabbar_more)) }
        runBlocking {
            // Queues the task straight on the repository with the camera's id, name and password,
            // the file's /sd/ path, its display name and its size of 8 shl 20 = 8,388,608 bytes.
            ServiceLocator.downloadCenterRepository.enqueueSdDownload(
                SdDownloadRequest(java.util.UUID.randomUUID().toString(), CAM, "Door", "pw2", "/sd/${name(3)}", name(3), 8L shl 20),
            )
        }
        // Navigation must run on the UI thread.
        compose.runOnUiThread { navigator.navigate(DownloadCenterRoute(LookCamTopLevelTab.Videos)) }
        compose.waitUntil(30_000) { shows(name(3)) }
        // The task must still be active when the center shows it, so the cancel acts on a running
        // download.
        assertEquals(listOf(name(3)), ServiceLocator.downloadCenterRepository.uiState.value.activeTasks.map { it.displayName })
        // onFirst is used because the name can appear in more than one node.
        compose.onAllNodesWithText(name(3), useUnmergedTree = true).onFirst().performClick()
        compose.clickDialog(text(R.string.cloudsd_download_cancel_action))
        // Waits until the task reaches history with the Canceled status.
        compose.waitUntil(15_000) { status(name(3)) == DownloadTaskStatus.Canceled }
        // The tip dialog names the cancelled file through the single-cancel string.
        compose.waitUntil(15_000) { compose.dialogText(compose.activity.getString(R.string.download_center_tip_single_canceled, name(3))) != null }
    }
}
