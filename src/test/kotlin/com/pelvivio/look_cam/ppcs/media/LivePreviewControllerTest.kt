/*
 * Checks LivePreviewControllerImpl against the camera configured by StandInCameraSetup, for both
 * live view and playback of a file on the SD card. Each test builds a controller with
 * controller(), starts it with a render callback that receives raw frames with their width and
 * height, and observes events through a Recorder, whose latches and queues let the test thread
 * wait with timeouts for frames, errors, positions and the end of playback. Control calls such as
 * brightness, flip, snapshot and recording run after the first frame arrives, and tearDown stops
 * whatever controller a test built.
 */
package com.pelvivio.look_cam.ppcs.media

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.ppcs.media.live.LiveDeviceVideoInfo
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewControllerImpl
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewResult
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewSessionOpenFailureReason
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** LivePreviewControllerImpl built as ServiceLocator builds it, against the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // App is not built yet
class LivePreviewControllerTest {
    /**
     * Paired with "pw1" in controller(); the wrong-password test uses any other password.
     */
    private val id = "PPCS-000321-LIVEA"

    @get:Rule val sd = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * lateinit so tearDown can tell whether a test built a controller at all.
     */
    private lateinit var built: LivePreviewController

    /**
     * Also records the controller in built, so tearDown stops it even when a test fails before its
     * own cleanup.
     */
    private fun controller(): LivePreviewController {
        val setup = StandInCameraSetup(sd.root, "$id=pw1")
        // Uses the same SDK instance that the session manager wraps, so the controller and the
        // manager share one connection layer.
        built = LivePreviewControllerImpl(
            context = app,
            logger = NoOpLogger,
            ppcsSdk = setup.sdk,
            sessionManager = setup.manager,
            cacheRootProvider = CacheRootPath::get,
            projectId = 1,
            debuggable = true,
        )
        return built
    }

    @After
    fun tearDown() {
        // Stops a controller that is still streaming, so its threads do not carry over into the
        // next test.
        if (::built.isInitialized) built.stop()
    }

    /**
     * Collects callbacks from the controller's threads into thread-safe latches and queues; each
     * latch opens on its first event, and later events leave it at zero.
     */
    private class Recorder : LivePreviewController.Callback {
        val firstFrame = CountDownLatch(1)
        val errors = LinkedBlockingQueue<LivePreviewError>()
        val positions = LinkedBlockingQueue<Long>()
        val ended = CountDownLatch(1)
        override fun onPlaybackEnded() = ended.countDown()
        override fun onConnecting() = Unit
        override fun onFirstFrame() = firstFrame.countDown()
        /**
         * Only the LivePreviewError overload is recorded; reasons passed through this overload are
         * ignored.
         */
        override fun onError(reason: LivePreviewFailureReason) = Unit
        override fun onError(error: LivePreviewError) {
            errors.add(error)
        }
        override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
            positions.add(positionMs)
        }
    }

    @Test
    fun livePreviewConnectsAndFramesReachTheRenderTarget() {
        // Holds the size of each frame whose buffer has the expected length.
        val frames = LinkedBlockingQueue<Pair<Int, Int>>()
        val reportedBeforeDrawn = LinkedBlockingQueue<Boolean>()
        val callback = Recorder()
        controller().start(LivePreviewConfig(id, "pw1"), { yuv, w, h ->
            reportedBeforeDrawn.add(callback.firstFrame.count == 0L)
            // A 4:2:0 frame has a full-size luma plane plus two quarter-size chroma planes, so for
            // 320x240 the buffer holds 76800 + 2 * 19200 = 115200 bytes; buffers of any other size
            // are not recorded.
            if (yuv.size == w * h * 3 / 2) frames.add(w to h)
        }, callback = callback)
        // Waits up to 10 s for the controller to report its first frame.
        assertTrue(callback.firstFrame.await(10, TimeUnit.SECONDS))
        assertEquals(320 to 240, frames.poll(5, TimeUnit.SECONDS))
        // The first frame is reported before it is drawn: the live screen's render path would count it again.
        assertEquals(true, reportedBeforeDrawn.poll())
        // A successful start must not report any error along the way.
        assertTrue(callback.errors.isEmpty())
    }

    @Test
    fun wrongPasswordReportsTheSessionOpenFailure() {
        val callback = Recorder()
        controller().start(LivePreviewConfig(id, "wrong"), { _, _, _ -> }, callback = callback)
        // Returns null after 10 s without an error, and the assertion then fails because null
        // differs from the expected reason.
        val error = callback.errors.poll(10, TimeUnit.SECONDS)
        // The session manager's password refusal reaches the callback as SessionOpenFailed
        // carrying PasswordError.
        assertEquals(LivePreviewFailureReason.SessionOpenFailed(LivePreviewSessionOpenFailureReason.PasswordError), error?.reason)
    }

    @Test
    fun controlsReachTheCameraAndSnapshotIsWrittenUnderPhoto() = runBlocking {
        val callback = Recorder()
        val live = controller()
        live.start(LivePreviewConfig(id, "pw1"), { _, _, _ -> }, callback = callback)
        // Control calls need a running session, so they wait for the first frame.
        assertTrue(callback.firstFrame.await(10, TimeUnit.SECONDS))

        assertEquals(LivePreviewResult.Success(Unit), live.setBrightness(80))
        assertEquals(LivePreviewResult.Success(Unit), live.setSaturation(10))
        // brightness is clamped to 63 before it is sent
        assertEquals(LivePreviewResult.Success(LiveDeviceVideoInfo(brightness = 63, saturation = 10)), live.getDeviceVideoInfo())
        assertEquals(LivePreviewResult.Success(Unit), live.verticalFlip())

        val shot = live.captureSnapshot()
        val path = (shot as MediaAssetOpResult.Success).value
        val file = File(path)
        // The snapshot goes into the Photo folder directly under the cache root.
        assertEquals(File(CacheRootPath.get(app), "Photo"), file.parentFile)
        assertTrue(file.length() > 0)
    }

    @Test
    fun leavingTheLiveViewWhileRecordingFinishesTheRecording() = runBlocking {
        val callback = Recorder()
        val live = controller()
        live.start(LivePreviewConfig(id, "pw1"), { _, _, _ -> }, callback = callback)
        assertTrue(callback.firstFrame.await(10, TimeUnit.SECONDS))
        // A recording is running before the controller is stopped.
        assertTrue(live.startRecording() is MediaAssetOpResult.Success)

        live.stop() // the live screen leaves without calling stopRecording
        // The next live view of the camera opens only after the stopped stream has ended.
        val again = Recorder()
        live.start(LivePreviewConfig(id, "pw1"), { _, _, _ -> }, callback = again)
        assertTrue(again.firstFrame.await(10, TimeUnit.SECONDS))
        // The recording ended with stop(), so the new session has none to stop and reports
        // RecordingNotStarted.
        assertEquals(MediaAssetOpResult.Failure(MediaAssetFailureReason.RecordingNotStarted), live.stopRecording())
    }

    @Test
    fun playbackOfACameraFileStreamsAndSeeks() = runBlocking {
        // 200 KiB of zeros; the camera serves it by size.
        sd.newFile("20240101_080000.mp4").writeBytes(ByteArray(200 * 1024))
        val callback = Recorder()
        val player = controller()
        player.startPlayback(PlaybackFileConfig(id, "pw1", "/sd/20240101_080000.mp4"), { _, _, _ -> }, callback = callback)
        assertTrue(callback.firstFrame.await(10, TimeUnit.SECONDS))
        // Playback with no start position reports 0 as its first position.
        assertEquals(0L, callback.positions.poll(5, TimeUnit.SECONDS))

        assertEquals(LivePreviewResult.Success(Unit), player.seekPlayback(12_000L))
        val deadline = System.currentTimeMillis() + 10_000L
        var position = 0L
        // Keeps the last known position when a poll times out, and stops at the first report of
        // 12000 or more, or after 10 s.
        while (position < 12_000L && System.currentTimeMillis() < deadline) {
            position = callback.positions.poll(1, TimeUnit.SECONDS) ?: position
        }
        // The one-second range leaves room for progress made between the seek and the first report
        // after it.
        assertTrue("position=$position", position in 12_000L..13_000L)
        // 200 KiB plays as 20 s of pictures: from 12 s the camera reports the end 8 s later
        assertTrue(callback.ended.await(15, TimeUnit.SECONDS))
    }

    @Test
    fun playbackStartsFromTheGivenPositionInMilliseconds() = runBlocking {
        sd.newFile("20240101_080000.mp4").writeBytes(ByteArray(200 * 1024))
        val callback = Recorder()
        controller().startPlayback(
            PlaybackFileConfig(id, "pw1", "/sd/20240101_080000.mp4", startPos = 12_000L), { _, _, _ -> }, callback = callback,
        )
        val first = callback.positions.poll(10, TimeUnit.SECONDS)
        // The first report already lies within one second after the start position, so playback
        // did not begin at 0.
        assertTrue("first=$first", first in 12_000L..13_000L)
    }
}
