/*
 * Drives the cloud pages through MainActivity end to end, against a local CameraCloudServer that
 * keeps each camera's clips, orders and settings as files under a temporary directory. The
 * companion object starts that server once per class and publishes its URL and the camera id
 * through system properties. Before each test's activity launches, the reset rule rewrites the
 * device data, so every test starts with two clips today and no orders. Tests reach their page
 * through helpers (start, pay, paidCloudPage), drive Compose nodes, and wait on screen text or on
 * the server's files with await.
 */
package com.pelvivio.look_cam.ui.cloud

import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.repository.cloud.CloudPayType
import com.pelvivio.look_cam.testing.StartRule
import com.pelvivio.look_cam.testing.clickDialog
import com.pelvivio.look_cam.testing.dialogText
import com.pelvivio.look_cam.ui.device.live.latestPreviewFrame
import com.pelvivio.stub.server.CameraCloudServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The cloud pages reached from MainActivity, over the camera and server stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class CloudFromStartTest {
    /**
     * Class-wide state shared by every test: the camera id, the day's start, the server and its
     * data directory, set up once before the first test and torn down after the last.
     */
    companion object {
        private const val DEVICE = "TESTCAM-000123-ABCDE"
        // The pages open on today (UTC): the clips are at 00:00 and 00:10 today.
        private val BEGIN = System.currentTimeMillis() / 1000 / 86_400 * 86_400
        /**
         * The server's directories are named by this converted id, not by DEVICE, so every file
         * path and markOrderPaid call below uses cloudId.
         */
        private val cloudId = PpcsIdConverter.realToVirtual(DEVICE).trim()
        private lateinit var data: File
        private lateinit var server: CameraCloudServer

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // BeforeClass runs before any rule, so both properties are in place before the first
            // activity starts; the value pairs the camera id with its password as "id=password".
            System.setProperty("lookcam.camera.ids", "$DEVICE=admin")
            data = Files.createTempDirectory("cloud-data").toFile()
            server = CameraCloudServer(data).start()
            System.setProperty("lookcam.server.url", server.url)
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            // System properties are process-wide, so clearing them keeps later test classes in the
            // same JVM from seeing this server.
            server.stop()
            data.deleteRecursively()
            System.clearProperty("lookcam.server.url")
            System.clearProperty("lookcam.camera.ids")
        }
    }

    /**
     * Order 0 makes this the outer rule, so the device data is rewritten before the compose rule
     * launches MainActivity; deleting devices first drops orders and settings left by an earlier
     * test.
     */
    @get:Rule(order = 0) val reset = StartRule {
        File(data, "devices").deleteRecursively()
        CloudStandIn.writeData(data, cloudId, BEGIN)
        CloudStandIn.linkFfmpeg(ApplicationProvider.getApplicationContext<Application>())
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val navigator get() = compose.activity.requireLookCamNavigator()

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Matches substrings and counts every node, so a text shown twice or inside a longer label
     * still counts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls done for up to 60 seconds; on timeout it prints the unmerged semantics tree before
     * failing, so the log shows what the screen held instead.
     */
    private fun await(what: String, done: () -> Boolean) {
        try {
            compose.waitUntil(60_000) { done() }
        } catch (e: Throwable) {
            println(compose.onRoot(useUnmergedTree = true).printToString())
            throw AssertionError("timed out waiting for $what", e)
        }
    }

    /** Waits for the shell, then adds the stand-in camera as the user's device. */
    private fun start() {
        await("shell") { shows(text(R.string.tabbar_more)) }
        // The device is added straight through the repository, not the add-device screens;
        // waitForIdle lets the UI catch up before the caller navigates.
        runBlocking { ServiceLocator.deviceRepository.addDevice(DEVICE, "Door", "admin") }
        compose.waitForIdle()
    }

    private fun click(text: String) {
        // Texts such as a time can appear on several nodes; only the first match is clicked.
        compose.onAllNodesWithText(text)[0].performClick()
        compose.waitForIdle()
    }

    /** Buys a plan as test code: the stand-in's order stays unpaid until markOrderPaid. */
    private fun pay(): String = runBlocking {
        // The cast throws if the repository returned anything but Success, which fails the test at
        // this point.
        val order = (ServiceLocator.cloudRepository.createCloudOrder(DEVICE, "S1", CloudPayType.PayPal) as AppResult.Success).data
        server.markOrderPaid(cloudId, order.orderId)
        order.orderId
    }

    private fun info() = File(data, "devices/$cloudId/info.properties").readText()

    private fun videosCloudPage() {
        compose.onNodeWithText(text(R.string.tabbar_videos), useUnmergedTree = true).performClick()
        compose.waitForIdle()
        click(text(R.string.cloudsd_segment_cloud))
    }

    /** Start, an order paid by test code, the cloud page of the Videos tab showing the active status. */
    private fun paidCloudPage(): String {
        start()
        val orderId = pay()
        videosCloudPage()
        await("status") { shows(text(R.string.cloud_manage_status_opened)) }
        return orderId
    }

    /** On the paid cloud page: downloads the first clip in the cloud files, then opens the local copies. */
    private fun downloadTheFirstClipAndOpenTheLocalList() {
        paidCloudPage()
        click(text(R.string.cloud_manage_cloud_files))
        // "00:10:00" is the second clip's start time, so its row appearing means the clip list has
        // loaded.
        await("clips") { shows("00:10:00") }
        // Index 0 is the download button of the first row, the clip at 00:00:00.
        compose.onAllNodesWithContentDescription(text(R.string.cloudsd_download))[0].performClick()
        await("downloaded") { shows(text(R.string.cloudsd_status_downloaded)) }
        // The navigator is used on the UI thread, hence runOnUiThread.
        compose.runOnUiThread { navigator.goBack() }
        await("one local copy") { shows(text(R.string.cloudsd_status_downloaded)) }
        click(text(R.string.cloudsd_status_downloaded))
        await("local list") { shows(text(R.string.media_source_badge_local)) }
    }

    @Test
    fun statusInsideTheVideosTabAndTheUploadSwitchReachesTheServer() {
        paidCloudPage()
        // The upload switch must start on once the plan is paid; the click turns it off, and the
        // wait polls info.properties until the server has written the new value.
        compose.onNode(isToggleable()).assertIsOn().performClick()
        await("upload off on the server") { info().contains("upload=0") }
    }

    @Test
    fun historyListsTheOrders() {
        val orderId = paidCloudPage()
        click(text(R.string.cloud_history_title))
        await("order row") { shows(orderId) }
    }

    @Test
    fun playbackLoadsTheDaysTimelineAndPlays() {
        paidCloudPage()
        click(text(R.string.cloud_manage_playback))
        // The trailing dash matches the start of the second clip's time range on the timeline.
        await("second clip on the timeline") { shows("00:10:00-") }
        // Index 1 is the play button of the second clip.
        compose.onAllNodesWithText(text(R.string.cloudsd_play))[1].performClick()
        await("playing") { shows(text(R.string.cloud_playback_overview_status_playing_format, "")) }
        await("a picture of the clip") { frame() != null }
    }

    @Test
    fun filesDownloadsAClipAndDeletesTheLocalCopy() {
        downloadTheFirstClipAndOpenTheLocalList()
        // Clip 1 is the first clip; in an MP4 file the first box type sits at bytes 4 to 8 and
        // reads "ftyp", which shows the download was written as MP4.
        val mp4 = File(requireNotNull(ServiceLocator.cloudRepository.getDownloadedCloudVideoPath(DEVICE, 1)))
        assertEquals("ftyp", String(mp4.readBytes().copyOfRange(4, 8)))
        compose.onNodeWithContentDescription(text(R.string.media_edit)).performClick()
        // In edit mode this selects the first local row before Delete.
        compose.onAllNodesWithText("00:00:00", substring = true)[0].performClick()
        click(text(R.string.cloudsd_action_delete))
        compose.clickDialog(text(R.string.media_delete))
        await("local copy gone") { !mp4.exists() }
    }

    @Test
    fun aDownloadedClipPlaysFromTheLocalList() {
        downloadTheFirstClipAndOpenTheLocalList()
        play("00:00:00")
        await("its length") { shows("/00:03") }
        val frame = frame()!!
        assertEquals(320 to 240, frame.width to frame.height)
        // Fails if the failure text shows either in a dialog or on the page.
        assertTrue(compose.dialogText(text(R.string.global_operation_failed)) == null && !shows(text(R.string.global_operation_failed)))
    }

    @Test
    fun aLegacyRawCloudFilePlaysWithoutConversion() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Falls back to filesDir when no external files directory is available; the file name is
        // the one the app looks up for clip 1 of this camera.
        val raw = File(app.getExternalFilesDir("LookCam") ?: app.filesDir, "Video/$DEVICE-cloud-1.mp4")
        // Copies one of the server's clip files into that place unchanged, so the local list must
        // play it as it stands.
        File(data, "devices/$cloudId/clips").listFiles()!!.first().copyTo(raw.apply { parentFile!!.mkdirs() }, overwrite = true)
        paidCloudPage()
        click(text(R.string.cloudsd_status_downloaded))
        await("legacy row") { shows(text(R.string.cloud_files_legacy_format)) }
        play(text(R.string.cloud_files_legacy_format))
    }

    private fun frame() = latestPreviewFrame(compose.activity.window.decorView)

    /**
     * Samples the centre of a 320x240 picture; true only when red is above 200 and green below 60,
     * and false when there is no picture.
     */
    private fun isRed(picture: Bitmap?) = picture?.getPixel(160, 120)?.let { Color.red(it) > 200 && Color.green(it) < 60 } == true

    /** The player's time text, e.g. "00:01/00:03". */
    private fun timeText() = compose.onAllNodesWithText("/00:0", substring = true).fetchSemanticsNodes()
        .firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }.orEmpty()

    /** Whether the player plays: its button reads Pause. */
    private fun playing() = compose.onAllNodesWithContentDescription(text(R.string.playback_action_pause)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(description: Int) = compose.onAllNodesWithContentDescription(text(description))[0].performClick()

    /** Drags the player's seek bar to [ms]. */
    private fun seek(ms: Float) = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(ms) }

    /** Plays the cloud files row showing [row] and waits for the player's first picture. */
    private fun play(row: String) {
        compose.onAllNodesWithText(row, substring = true)[0].performClick()
        compose.clickDialog(text(R.string.cloud_play_file))
        await("a picture") { frame() != null }
    }

    @Test
    fun aRemoteClipKnowsItsLengthSeeksAndPlaysOnIntoTheDaysNextClip() {
        paidCloudPage()
        click(text(R.string.cloud_manage_cloud_files))
        await("clips") { shows("00:10:00") }
        // The first clip plays on into the day's second, which turns red at its middle.
        play("00:00:00")
        // Each clip lasts 3 seconds, so the two clips of the day give a total of 3 + 3 = 6
        // seconds.
        await("both lengths as the total") { shows("/00:06") }
        await("progress") { Regex("00:0[1-5]/00:06").matches(timeText()) }
        // Two seeks in a row while it plays, into the second clip and back into the first: each
        // plays on from there, and Full, Pause and Play work after them.
        seek(3000f)
        await("playing on from 00:03") { playing() && Regex("00:0[3-5]/00:06").matches(timeText()) }
        seek(500f)
        // 500 ms lies in the first clip, which is never red, so a red picture here would mean the
        // seek did not land.
        await("playing on from 00:00") { playing() && !isRed(frame()) && Regex("00:0[0-2]/00:06").matches(timeText()) }
        compose.onAllNodesWithContentDescription(text(R.string.multi_preview_action_fullscreen))[0].assertIsEnabled()
        tap(R.string.playback_action_pause)
        await("paused") { !playing() }
        tap(R.string.playback_action_play)
        await("the second clip's picture") { playing() && isRed(frame()) }
        // After the second clip plays out the end dialog appears; Back leaves the player so the
        // next clip can be opened.
        compose.clickDialog(text(R.string.playback_end_action_back))
        // The day's last clip alone, paused: a seek to its very end ends as playing to the end does.
        play("00:10:00")
        // The length shows before the first frame, and the picture may show before the player marks it playing.
        await("its length, playing") { shows("/00:03") && playing() }
        tap(R.string.playback_action_pause)
        // On a 3-second clip 3000 ms is its very end.
        seek(3000f)
        await("the end dialog") { compose.dialogText(text(R.string.playback_end_dialog_title)) != null && shows("00:03/00:03") }
        compose.clickDialog(text(R.string.playback_end_action_replay))
        // Played again, paused, then a seek to its middle shows its red half next.
        await("playing again") { playing() }
        tap(R.string.playback_action_pause)
        // A frame already on its way when Pause is tapped may still show; the paused picture is the one that stays.
        var paused = frame()
        // Each poll sleeps 300 ms and passes only when the same Bitmap object is still shown,
        // compared by identity, then remembers the current one for the next poll.
        await("a still picture") { Thread.sleep(300); (frame() === paused).also { paused = frame() } }
        // 1500 ms is the middle of the 3-second clip, where it turns red.
        seek(1500f)
        // The new picture must be a different object from the paused one, so the red check below
        // looks at a frame decoded after the seek.
        await("a picture after the seek") { frame().let { it != null && it !== paused } }
        assertTrue(isRed(frame()))
        await("played on to the end") { compose.dialogText(text(R.string.playback_end_dialog_title)) != null && shows("00:03/00:03") }
    }

    @Test
    fun deleteRemovesARange() {
        paidCloudPage()
        click(text(R.string.cloud_delete_title))
        await("range") { shows("00:00:00") }
        click("00:00:00")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(0, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        await("begin 00:05") { shows("00:05:00") }
        click(text(R.string.cloud_delete_custom_action))
        compose.clickDialog(text(R.string.global_delete))
        // With the range starting at 00:05, only the clip at 00:00 is left; with BEGIN = 86_400
        // the remaining file is "1_86400_86403.h264".
        await("second clip gone") { File(data, "devices/$cloudId/clips").list()!!.toList() == listOf("1_${BEGIN}_${BEGIN + 3}.h264") }
    }

    @Test
    fun buyCreatesAnUnpaidOrderThatKeepsTheCloudClosedUntilTestCodePaysIt() {
        start()
        videosCloudPage()
        // The server writes one file per order in this directory, named by the order id.
        val orders = File(data, "devices/$cloudId/orders")
        // Buys the plan with PayPal; returns the order it made on the server.
        fun buyWithPayPal(): File {
            // A snapshot of the existing orders, so the new order file can be told apart from the
            // first purchase.
            val before = orders.listFiles().orEmpty().toSet()
            click(text(R.string.cloud_buy_now))
            await("plan") { shows(text(R.string.cloud_buy_option_price_format, "$", "2.99")) }
            compose.onAllNodesWithText("$2.99 / ", substring = true)[0].performClick()
            click(text(R.string.cloud_buy_confirm_price_format, "$", "2.99"))
            compose.clickDialog(text(R.string.cloud_buy_pay_paypal))
            // Passes once both the new order file exists and the cancel-order dialog shows.
            await("not paid") { orders.listFiles().orEmpty().size > before.size && compose.dialogText(text(R.string.cloud_did_cancel_order)) != null }
            // single throws unless exactly one new order file appeared.
            return orders.listFiles()!!.single { it !in before }
        }
        await("status") { shows(text(R.string.cloud_manage_status_not_opened)) }
        val unpaid = buyWithPayPal()
        // The server records the plan and the unpaid state as key=value lines.
        assertTrue(unpaid.readText().contains("service_id=S1") && unpaid.readText().contains("paid=0"))
        click(text(R.string.cloud_buy_check_order))
        await("order check: unpaid") { compose.dialogText(text(R.string.cloud_buy_unpaid)) != null }
        compose.runOnUiThread { navigator.goBack() }
        await("status") { shows(text(R.string.cloud_manage_status_not_opened)) }
        click(text(R.string.cloud_manage_playback))
        // While unpaid, opening playback fails with the operation-failed dialog and no play button
        // is shown.
        await("playback refused") { compose.dialogText(text(R.string.global_operation_failed)) != null }
        assertFalse(shows(text(R.string.cloudsd_play)))

        val order = buyWithPayPal()
        // The order id is the order file's name without its extension.
        server.markOrderPaid(cloudId, order.nameWithoutExtension)
        click(text(R.string.cloud_buy_check_order))
        await("order check: paid, back on the status") { shows(text(R.string.cloud_manage_status_opened)) }
        assertTrue(compose.dialogText(text(R.string.cloud_buy_paid)) != null)
    }
}
