package com.pelvivio.look_cam.ui.device.live

import android.Manifest
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.p2p.pppp_api.StandInCamera
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.repository.cloud.CloudPayType
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.testing.StartRule
import com.pelvivio.look_cam.testing.clickDialog
import com.pelvivio.look_cam.testing.dialogText
import com.pelvivio.stub.server.CameraCloudServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSurfaceView

/** Live view and multi preview reached from MainActivity over the camera and server stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LiveFromStartTest {
    companion object {
        private const val CAM = "PPCS-000123-LIVEA"
        private const val LOCKED = "PPCS-000124-LIVEB"
        private const val GATE = "PPCS-000125-LIVEC"
        private const val SHED = "PPCS-000126-LIVED"
        private lateinit var data: File
        private lateinit var server: CameraCloudServer

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            System.setProperty("lookcam.camera.ids", "$CAM=admin1,$LOCKED=secret,$GATE=gate12:lock:1234,$SHED=shed12:lock:4321")
            data = Files.createTempDirectory("live-server").toFile()
            // The camera supports the cloud service and has no order: the banner says "not opened".
            val cloudId = PpcsIdConverter.realToVirtual(CAM).trim()
            File(data, "devices/$cloudId").mkdirs()
            File(data, "devices/$cloudId/info.properties").writeText("support=1\nupload=1\n")
            server = CameraCloudServer(data).start()
            System.setProperty("lookcam.server.url", server.url)
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            server.stop()
            System.clearProperty("lookcam.server.url")
            data.deleteRecursively()
        }
    }

    @get:Rule(order = 0) val reset = StartRule {
        runBlocking {
            ServiceLocator.deviceRepository.addDevice(CAM, "Door", "admin1")
            ServiceLocator.deviceRepository.addDevice(LOCKED, "Yard", "wrong1")
            ServiceLocator.deviceRepository.addDevice(GATE, "Gate", "gate12")
            ServiceLocator.deviceRepository.addDevice(SHED, "Shed", "shed12")
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val navigator get() = compose.activity.requireLookCamNavigator()

    private fun text(id: Int) = compose.activity.getString(id)

    private fun waitForShell() {
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText(text(R.string.tabbar_more)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun waitForText(value: String, timeoutMs: Long = 45_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(value, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the device row, as the user opens the live view from the Device tab. */
    private fun openLive(alias: String) {
        waitForShell()
        waitForText(alias)
        // A live view left just before is still composed while it slides out (both screens show the camera).
        compose.waitForIdle()
        // Back on the list, a status older than 15 s is checked again; while its row says "Connecting…" a tap only toasts.
        compose.waitUntil(45_000) {
            compose.onAllNodes(hasText(alias) and hasText(text(R.string.device_status_connecting))).fetchSemanticsNodes().isEmpty()
        }
        compose.onAllNodesWithText(alias).onFirst().performClick()
    }

    /** Waits for the live view's picture; a timeout names what the screen and the live view's log show. */
    private fun waitForPicture(timeoutMs: Long) = try {
        compose.waitUntil(timeoutMs) { shownFrame() != null }
    } catch (e: ComposeTimeoutException) {
        val texts = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        val log = ShadowLog.getLogs().filter { it.tag.startsWith("Live") || it.tag.startsWith("Ppcs") }.takeLast(6)
        throw AssertionError("no picture in $timeoutMs ms; screen: ${texts.take(12)}; log: ${log.map { "${it.tag}: ${it.msg.take(90)}" }}", e)
    }

    private fun views(root: View = compose.activity.window.decorView): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    private fun shownFrame() = latestPreviewFrame(compose.activity.window.decorView)

    private fun bottomTile(index: Int) = compose.liveBottomTile(index)

    @Test
    fun liveViewConnectsAndItsFramesReachThePreview() {
        openLive("Door")
        compose.waitUntil(45_000) { shownFrame() != null }
        val frame = shownFrame()!!
        assertEquals(StandInCamera.FRAME_W to StandInCamera.FRAME_H, frame.width to frame.height)
    }

    @Test
    fun wrongPasswordAsksForTheNewOneAndReconnects() {
        openLive("Yard")
        val title = text(R.string.password_error_dialog_title)
        compose.waitUntil(45_000) { shownFrame(); views().any { it is TextView && it.text.toString() == title && it.isShown } }
        views().filterIsInstance<EditText>().first { it.isShown }.setText("secret")
        views().first { it is TextView && it.text.toString() == text(R.string.password_error_dialog_confirm_retry) }.performClick()
        compose.waitUntil(45_000) { shownFrame() != null }
        assertEquals("secret", runBlocking { (ServiceLocator.deviceRepository.loadDeviceDetail(LOCKED) as AppResult.Success).data.password })
    }

    /** Opens the live view of the door lock [alias], taps its unlock and confirms; the camera's answer shows as [tip]. */
    private fun unlock(alias: String, tip: Int) {
        openLive(alias)
        compose.waitUntil(45_000) { shownFrame() != null && compose.onAllNodesWithText("🔒").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("🔒").performClick()
        compose.clickDialog(text(R.string.dev_lock_confirm_action))
        compose.waitUntil(30_000) { compose.dialogText(text(tip)) != null }
    }

    @Test
    fun lockCameraOpensTheDoorOnlyWithItsLockPassword() {
        unlock("Gate", R.string.dev_lock_success)
        assertTrue(StandInCamera.stored(GATE, "OpenLock").has("value"))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Shed's lock password is not the one the app sends: the camera refuses.
        unlock("Shed", R.string.dev_lock_fail)
        assertEquals(0, StandInCamera.stored(SHED, "OpenLock").length())
    }

    @Test
    fun snapshotAndRecordWriteTheirFilesAndBrightnessReachesTheCamera() {
        openLive("Door")
        compose.waitUntil(45_000) { shownFrame() != null }
        val root = CacheRootPath.get(compose.activity)
        bottomTile(1).performClick()
        compose.waitUntil(30_000) { File(root, "Photo").listFiles().orEmpty().any { it.length() > 0 } }

        bottomTile(2).performClick()
        compose.waitUntil(15_000) { File(root, "Video").listFiles().orEmpty().isNotEmpty() }
        Thread.sleep(1_500)
        bottomTile(2).performClick()
        compose.waitUntil(30_000) { File(root, "Video").listFiles().orEmpty().any { it.name.endsWith(".mp4") && it.length() > 0 } }

        compose.onNodeWithContentDescription(text(R.string.live_view_brightness)).performClick()
        compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        compose.waitUntil(30_000) { StandInCamera.stored(CAM, "DevVideoInfo").optInt("brightness", -1) == 40 }
    }

    @Test
    fun listenPlaysTheCamerasAudioUntilItIsTurnedOff() {
        val written = CopyOnWriteArrayList<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.add(data) }
        openLive("Door")
        compose.waitUntil(45_000) { shownFrame() != null }
        bottomTile(0).performClick()
        // The app turns listening on once the command's answer reaches the main thread.
        compose.waitUntil(30_000) { compose.waitForIdle(); written.isNotEmpty() }
        // Each write is one decoded frame of the camera's tone; A-law keeps these samples within 256.
        val pcm = ByteBuffer.wrap(written.first()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        for (i in 0 until pcm.limit()) {
            assertEquals(StandInCamera.TONE_LEVEL * sin(2 * PI * StandInCamera.TONE_HZ * i / 8000), pcm[i].toDouble(), 256.0)
        }
        bottomTile(0).performClick()
        compose.waitUntil(30_000) { compose.waitForIdle(); written.size.let { Thread.sleep(500); it == written.size } }
        val played = written.size
        Thread.sleep(1_000)
        assertEquals(played, written.size)
    }

    @Test
    fun holdingTalkSendsTheMicrophoneToTheCamera() {
        val fed = ByteArrayOutputStream()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(40)
                synchronized(fed) {
                    for (i in 0 until size) data[offset + i] = (fed.size() + i).toByte()
                    fed.write(data, offset, size)
                }
                return size
            }
        })
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openLive("Door")
        compose.waitUntil(45_000) { shownFrame() != null }
        // The talk tile (no semantics of its own) sits between listen and snapshot.
        val (listen, snapshot) = (0..1).map { bottomTile(it).fetchSemanticsNode().boundsInRoot.center }
        compose.onRoot().performTouchInput { down((listen + snapshot) / 2f) }
        compose.waitUntil(30_000) { compose.waitForIdle(); StandInCamera.talkAudio(CAM).size >= 2_000 }
        compose.onRoot().performTouchInput { up() }
        compose.waitUntil(30_000) { !StandInCamera.talking(CAM) }
        val heard = StandInCamera.talkAudio(CAM)
        assertArrayEquals(synchronized(fed) { fed.toByteArray() }.copyOf(heard.size), heard)
        Thread.sleep(500)
        assertEquals(heard.size, StandInCamera.talkAudio(CAM).size)
    }

    @Test
    fun cloudBannerFollowsTheServersCloudState() {
        openLive("Door")
        compose.waitUntil(45_000) { shownFrame() != null }
        waitForText(text(R.string.live_cloud_not_opened), 45_000)

        // Once an order is paid the service runs for 30 days: no banner.
        File(data, "prices.properties").writeText("S1=1,7,1,2.99\n")
        val order = runBlocking {
            (ServiceLocator.cloudRepository.createCloudOrder(CAM, "S1", CloudPayType.PayPal) as AppResult.Success).data
        }
        server.markOrderPaid(PpcsIdConverter.realToVirtual(CAM).trim(), order.orderId)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        openLive("Door")
        // Room for one retry by the app's 12 s start watchdog.
        waitForPicture(90_000)
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText(text(R.string.live_cloud_not_opened)).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Each live view counts once toward the review thresholds; past them (three live views and a
     * snapshot), the Device list asks Play for the review once on the way back from live view. Play's
     * review library finds no Play Store here, and the failure reaches the tracker.
     */
    @Test
    fun reviewIsAskedOnTheWayBackFromTheThirdLiveView() {
        fun asked() = ShadowLog.getLogs().count { it.msg.startsWith("inAppReview.failed") }
        val tracker = ServiceLocator.reviewPromptTracker
        for (views in 1..3) {
            openLive("Door")
            compose.waitUntil(45_000) { shownFrame() != null }
            if (views == 1) {
                bottomTile(1).performClick()
                // The saved snapshot comes back on the main looper: move its clock on while waiting.
                compose.waitUntil(30_000) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    tracker.snapshot().successfulMediaActionCount == 1
                }
            }
            compose.waitForIdle()
            assertEquals(views, tracker.snapshot().successfulPreviewCount)
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            waitForText("Yard")
            compose.waitForIdle()
            if (views < 3) assertEquals(0, asked())
        }
        compose.waitUntil(30_000) { asked() == 1 }
        assertEquals(0L, tracker.snapshot().requestInFlightAtMs)
    }
}

/** The live view's bottom bar tiles in order: listen, snapshot, record, flip left-right, flip up-down. */
internal fun AndroidComposeTestRule<*, *>.liveBottomTile(index: Int): SemanticsNodeInteraction {
    val tiles = onAllNodes(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true))
    val count = tiles.fetchSemanticsNodes().size
    return tiles[count - 5 + index]
}

private val surfaced = java.util.Collections.newSetFromMap(java.util.WeakHashMap<DisplayManagerView, Boolean>())

/**
 * The latest picture of a preview under [root]. Android creates a SurfaceView's surface once it is
 * laid out; Robolectric does not, so this tells each new preview's holder callbacks, as Android would.
 */
internal fun latestPreviewFrame(root: View): android.graphics.Bitmap? {
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    val previews = all(root).filterIsInstance<DisplayManagerView>().filter { it.isAttachedToWindow }
    for (view in previews.filter { surfaced.add(it) }) {
        // Robolectric's holder has no Surface; this one answers a released (not valid) one, so
        // nothing is drawn, while the frames still reach the preview's display slots.
        val shadow = org.robolectric.Shadows.shadowOf(view)
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            val released = Surface(SurfaceTexture(0)).apply { release() }
            override fun getSurface() = released
        }
        shadow.fakeSurfaceHolder.callbacks.forEach(holder::addCallback)
        ShadowSurfaceView::class.java.getDeclaredField("fakeSurfaceHolder").apply { isAccessible = true }.set(shadow, holder)
        holder.callbacks.toList().forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.width, view.height)
        }
    }
    return previews.firstNotNullOfOrNull { it.currentDisplay().bitmap }
}
