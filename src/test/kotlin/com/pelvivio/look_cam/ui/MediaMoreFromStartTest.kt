/*
 * Drives MainActivity under Robolectric with native graphics through the photos, messages and More
 * screens. Camera ids come from lookcam.camera.ids, and a CameraCloudServer serves messages from a
 * temporary folder. The class setup writes the message files and starts the server once for all
 * tests. Before each launch, StartRule (order 0) writes two coloured JPEG photos and one clip with
 * set modification times and saves both cameras; the compose rule (order 1) then starts the
 * activity, and StartRule resets ServiceLocator afterwards. Tests wait with waitUntil and check
 * files, the navigator's route, captured pixels, logs or shadow state.
 */
package com.pelvivio.look_cam.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.p2p.pppp_api.StandInCamera
import com.pelvivio.look_cam.BuildConfig
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LogCompassRoute
import com.pelvivio.look_cam.navigation.LogViewerRoute
import com.pelvivio.look_cam.navigation.PrivacyRoute
import com.pelvivio.look_cam.navigation.WebViewRoute
import com.pelvivio.look_cam.testing.StartRule
import com.pelvivio.look_cam.testing.clickDialog
import com.pelvivio.look_cam.testing.dialogText
import com.pelvivio.look_cam.testing.writeJpeg
import com.pelvivio.look_cam.ui.device.live.latestPreviewFrame
import com.pelvivio.look_cam.ui.device.live.liveBottomTile
import com.pelvivio.look_cam.ui.widget.ZoomableImageView
import com.pelvivio.stub.server.CameraCloudServer
import com.welnolor.sdk.ADPFeedAdView
import java.io.File
import java.nio.file.Files
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Photos, messages, More, privacy, logs and ads from the start: MainActivity launched as Android
 * launches it, with the camera and server stand-ins; each test goes to its screen through the tabs and
 * rows and does the job there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaMoreFromStartTest {
    companion object {
        /**
         * Both camera ids are registered with the password admin, the same password addCameras
         * stores.
         */
        private const val FRONT = "PPCS-000123-TESTA"
        private const val BACK = "PPCS-000456-TESTB"
        private lateinit var data: File
        private lateinit var server: CameraCloudServer

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Set before any activity starts, so the app's camera layer sees both ids.
            System.setProperty("lookcam.camera.ids", "$FRONT=admin,$BACK=admin")
            data = Files.createTempDirectory("lookcam-server").toFile()
            // The front camera gets two messages and the back camera one. The back camera's
            // message, 21, is the one the messages test opens.
            message(FRONT, 11, "2024-05-01 08:00:05")
            message(FRONT, 12, "2024-05-01 09:00:05")
            message(BACK, 21, "2024-05-01 10:00:05")
            // The server reads the data folder, and its URL is published through a property for
            // the app to use.
            server = CameraCloudServer(data).start()
            System.setProperty("lookcam.server.url", server.url)
        }

        private fun message(deviceId: String, id: Int, time: String) {
            File(data, "messages/$deviceId").mkdirs()
            // Each message is a properties file. The files value is what the messages test expects
            // to find in the preview route's urlList.
            File(data, "messages/$deviceId/$id.properties")
                .writeText("uploadtime=$time\nname=3\nlat=1.5\nlon=2.5\nfiles=http://127.0.0.1:1/$id.jpg\n")
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            // The server is stopped and the properties cleared so later test classes do not
            // inherit them.
            server.stop()
            System.clearProperty("lookcam.server.url")
            System.clearProperty("lookcam.camera.ids")
            data.deleteRecursively()
        }
    }

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Resolved on first use, which happens inside StartRule's setUp.
     */
    private val root by lazy { CacheRootPath.get(app) }

    /**
     * The trailing lambda is StartRule's setUp, which runs in before(), ahead of the compose rule
     * that launches the activity.
     */
    @get:Rule(order = 0) val reset = StartRule {
        File(root, "Video").mkdirs()
        // The front photo is red with modification time 1000, the back photo is blue with 2000,
        // and the clip has 3000. These times fix the newest-first order the tests rely on.
        File(root, "Photo/$FRONT-1700000000001.jpg").writeJpeg(Color.rgb(200, 40, 40)).setLastModified(1_000L)
        File(root, "Photo/$BACK-1700000000002.jpg").writeJpeg(Color.rgb(40, 60, 200)).setLastModified(2_000L)
        File(root, "Video/$FRONT-record-1700000000003.mp4").apply { writeText("clip"); setLastModified(3_000L) }
        // Saved before the start, so the start's LAN import finds them known and adds none.
        addCameras()
    }

    /**
     * Order 1 makes this rule launch MainActivity only after StartRule has prepared files and
     * devices.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val navigator get() = compose.activity.requireLookCamNavigator()

    private fun text(id: Int) = compose.activity.getString(id)

    /**
     * The More tab's label appearing in the tree marks the shell as composed.
     */
    private fun waitForShell() {
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText(text(R.string.tabbar_more)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
    }

    private fun addCameras() = runBlocking {
        ServiceLocator.deviceRepository.addDevice(FRONT, "Front door", "admin")
        ServiceLocator.deviceRepository.addDevice(BACK, "Back yard", "admin")
    }

    /**
     * Searches the unmerged tree so a tab label's own text node is matched and clicked.
     */
    private fun tab(id: Int) = compose.onNodeWithText(text(id), useUnmergedTree = true).performClick()

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Cards are recognised by their long-click action, so counting these nodes counts the media or
     * message cards.
     */
    private val longClickable = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
    private fun cards() = compose.onAllNodes(longClickable)
    private fun waitForCards(count: Int) = compose.waitUntil(30_000) { cards().fetchSemanticsNodes().size == count }

    /**
     * A depth-first search that returns the first view of the requested type, or null.
     */
    private fun <T : View> find(type: Class<T>, v: View): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(type, v.getChildAt(it)) }
        else -> null
    }

    private inline fun <reified T : View> findView(): T? = find(T::class.java, compose.activity.window.decorView)

    @Test
    fun photosTabListsFiltersSavesAndDeletesWithAConfirmDialog() {
        waitForShell()
        tab(R.string.tabbar_photos)
        // Two cards, one for each photo; the clip in the Video folder is not among them.
        waitForCards(2)

        // Camera filter: the sheet offers the cameras; picking the back camera leaves its photo.
        compose.onNodeWithText(text(R.string.media_filter_all_devices)).performClick()
        // A substring match, since the sheet row's text contains the alias but may not be exactly
        // equal to it.
        compose.clickDialog("Back yard", substring = true)
        waitForCards(1)

        // Edit mode on the remaining photo, save it to the album, then delete it after the confirm.
        cards()[0].performTouchInput { longClick() }
        compose.waitForIdle()
        // The shadow resolver numbers inserted rows from 1; catch what is written to the first one.
        val written = java.io.ByteArrayOutputStream()
        // The shadow resolver numbers inserted rows from 1, so the first image insert lands at the
        // content URI with the path segment 1.
        val firstRow = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).buildUpon().appendPath("1").build()
        // The stream is registered on both resolvers so the bytes are captured whichever context
        // does the save.
        listOf(app.contentResolver, compose.activity.contentResolver).forEach { shadowOf(it).registerOutputStream(firstRow, written) }
        val back = File(root, "Photo/$BACK-1700000000002.jpg").readBytes()
        compose.onNodeWithText(text(R.string.photos_save_to_album)).performClick()
        // The save is only accepted once the bytes written equal the photo file exactly.
        compose.waitUntil(30_000) { written.toByteArray().contentEquals(back) }
        // A saved photo ends edit mode.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text(R.string.photos_save_to_album)).fetchSemanticsNodes().isEmpty() }
        // Saving ended edit mode, so a second long click is needed to reach the delete action.
        cards()[0].performTouchInput { longClick() }
        waitForText(text(R.string.cloudsd_action_delete))
        compose.onNodeWithText(text(R.string.cloudsd_action_delete)).performClick()
        compose.waitForIdle()
        compose.clickDialog(text(R.string.media_delete))
        waitForCards(0)
        // Only the filtered back photo is deleted; the front photo is still on disk.
        assertFalse(File(root, "Photo/$BACK-1700000000002.jpg").exists())
        assertTrue(File(root, "Photo/$FRONT-1700000000001.jpg").exists())
    }

    private fun centre(picture: Bitmap) = picture.getPixel(picture.width / 2, picture.height / 2)

    /**
     * Compares the red, green and blue channels (shifts 16, 8 and 0), each within 16. For example,
     * rgb(200, 40, 40) matches rgb(210, 35, 44).
     */
    private fun sameColour(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 0xFF) - (b shr it and 0xFF)) <= 16 }

    @Test
    fun photosShowTheirPicturesAndASnapshotFromLiveViewPreviewsFullSize() {
        waitForShell()
        compose.onAllNodesWithText("Front door").onFirst().performClick()
        // Opens live view for the front camera and waits up to 45 seconds for a first frame.
        compose.waitUntil(45_000) { latestPreviewFrame(compose.activity.window.decorView) != null }
        compose.liveBottomTile(1).performClick()
        // The tile press should add a third, non-empty file to the Photo folder.
        compose.waitUntil(30_000) { File(root, "Photo").listFiles()!!.let { files -> files.size == 3 && files.all { it.length() > 0 } } }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        tab(R.string.tabbar_photos)
        waitForCards(3)
        // Newest first: the snapshot, then the back and front cameras' pictures; each card shows its own.
        val files = File(root, "Photo").listFiles()!!.sortedByDescending { it.lastModified() }
        // The centre colour of each file in newest-first order. The new snapshot comes first, then
        // blue (2000), then red (1000).
        val colours = files.map { centre(BitmapFactory.decodeFile(it.path)) }
        compose.waitUntil(30_000) {
            // Each card's rendered centre must match the file at the same index, so the cards are
            // in newest-first order and show their own pictures.
            colours.indices.all { sameColour(colours[it], centre(cards()[it].captureToImage().asAndroidBitmap())) }
        }

        cards()[0].performClick()
        compose.waitUntil(30_000) { navigator.currentRoute is LocalMediaPreviewRoute }
        // The preview draws the whole picture, at the camera's frame size, once its cross-fade has run.
        compose.waitUntil(30_000) {
            // Each poll moves the paused main looper on by 50 ms so the cross-fade can advance.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            val view = findView<ZoomableImageView>()
            view?.drawable != null && view.width > 0 &&
                sameColour(colours[0], centre(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }))
        }
        val shown = findView<ZoomableImageView>()!!.drawable
        // The drawable's intrinsic size equals the camera frame size, so the preview shows the
        // snapshot at full size.
        assertEquals(StandInCamera.FRAME_W to StandInCamera.FRAME_H, shown.intrinsicWidth to shown.intrinsicHeight)
    }

    @Test
    fun previewSwipesToTheNextFileAndDeletesIt() {
        waitForShell()
        tab(R.string.tabbar_photos)
        waitForCards(2)
        cards()[0].performClick()
        compose.waitUntil(30_000) { navigator.currentRoute is LocalMediaPreviewRoute }
        // The pager holds both photos, with the newest (back) photo at index 0.
        compose.waitUntil(30_000) { findView<ViewPager2>()?.adapter?.itemCount == 2 }
        val pager = findView<ViewPager2>()!!
        assertEquals(0, pager.currentItem)
        // A fake drag leftwards by 80% of the width moves the pager to the next page.
        compose.runOnUiThread {
            pager.beginFakeDrag()
            pager.fakeDragBy(-pager.width * 0.8f)
            pager.endFakeDrag()
        }
        // The settle scroll runs on animation frames: let the paused looper's clock move.
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            pager.currentItem == 1
        }

        compose.onNodeWithContentDescription(text(R.string.multi_preview_action_more)).performClick()
        compose.clickDialog(text(R.string.media_delete))
        compose.waitUntil(30_000) { compose.dialogText(text(R.string.media_delete_confirm_message)) != null }
        compose.clickDialog(text(R.string.media_delete))
        // Page 1 is the older front photo, so that is the file deleted, while the back photo is
        // kept.
        compose.waitUntil(30_000) { !File(root, "Photo/$FRONT-1700000000001.jpg").exists() }
        assertTrue(File(root, "Photo/$BACK-1700000000002.jpg").exists())
    }

    @Test
    fun messagesSyncIntoRoomFilterByCameraAndATapOpensTheImage() {
        waitForShell()
        tab(R.string.tabbar_message)
        // The tab opens on one camera: the front door has two messages, the back yard one.
        compose.waitUntil(30_000) { cards().fetchSemanticsNodes().isNotEmpty() }
        // Which camera the tab opens on is not fixed, so the test checks for the front alias to
        // learn it.
        val frontFirst = compose.onAllNodesWithText("Front door", substring = true).fetchSemanticsNodes().isNotEmpty()
        // The front camera has two messages and the back camera one, so the expected card count
        // follows the camera shown.
        waitForCards(if (frontFirst) 2 else 1)

        compose.onAllNodesWithText(if (frontFirst) "Front door" else "Back yard", substring = true)[0].performClick()
        compose.clickDialog(if (frontFirst) "Back yard" else "Front door", substring = true)
        waitForCards(if (frontFirst) 1 else 2)
        waitForText(if (frontFirst) "Back yard" else "Front door", substring = true)
        // When the tab opened on the back camera, the switch above went to the front camera, so
        // the test switches back. Both paths end on the back camera's single message.
        if (!frontFirst) {
            compose.onAllNodesWithText("Front door", substring = true)[0].performClick()
            compose.clickDialog("Back yard", substring = true)
            waitForCards(1)
        }
        cards()[0].performClick()
        compose.waitUntil(30_000) { navigator.currentRoute is LocalMediaPreviewRoute }
        // The preview route carries the files URL of message 21, the back camera's only message.
        assertEquals(listOf("http://127.0.0.1:1/21.jpg"), (navigator.currentRoute as LocalMediaPreviewRoute).urlList)
    }

    @Test
    fun moreShowsEntriesAboutShowsTheVersionAndAdSlotsStayHidden() {
        waitForShell()
        tab(R.string.tabbar_more)
        listOf(R.string.global_more_about, R.string.global_more_guide, R.string.global_more_privacy, R.string.log_compass_title)
            .forEach { waitForText(text(it)) }
        // Consent is gathered first, then both slots ask for an ad, get "no fill" and stay hidden.
        compose.waitUntil(30_000) { ShadowLog.getLogs().count { it.msg.contains("feed ad failed: code=3") } >= 2 }
        assertTrue(ServiceLocator.consentManager.canRequestAds())
        // No feed ad view is in the hierarchy, so neither slot is shown.
        assertNull(findView<ADPFeedAdView>())

        compose.onNodeWithText(text(R.string.global_more_about)).performClick()
        // About shows the build's version name with the version code in parentheses.
        waitForText("${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})")
    }

    @Test
    fun privacyOpensTheOptionsFormAndThePolicyPage() {
        waitForShell()
        tab(R.string.tabbar_more)
        compose.onNodeWithText(text(R.string.global_more_privacy)).performClick()
        compose.waitUntil(30_000) { navigator.currentRoute == PrivacyRoute }
        val prefs = app.getSharedPreferences("ump_consent", Context.MODE_PRIVATE)
        // Consent was gathered on the way (More asks first); the options form answers it again.
        compose.waitUntil(30_000) { prefs.getBoolean("consent_given", false) }
        // Cleared with commit, which writes synchronously, so the wait below only passes if the
        // options form sets consent_given again.
        prefs.edit().putBoolean("consent_given", false).commit()
        compose.onNodeWithText(text(R.string.privacy_ad_options)).performClick()
        compose.waitForIdle()
        compose.waitUntil(30_000) { prefs.getBoolean("consent_given", false) }

        // The same text now opens the policy page on the privacy screen, which switches the route
        // to a WebViewRoute.
        compose.onNodeWithText(text(R.string.global_more_privacy)).performClick()
        compose.waitUntil(30_000) { navigator.currentRoute is WebViewRoute }
        compose.waitUntil(30_000) { findView<WebView>()?.let { shadowOf(it).lastLoadedUrl } != null }
        assertEquals(text(R.string.privacy_policy_url), shadowOf(findView<WebView>()!!).lastLoadedUrl)
    }

    @Test
    fun logsListTheLogFilesShowOneZipAndClear() {
        // A log file in the app's xlog folder, as the file printer leaves them.
        val log = File(app.filesDir, "logs/xlog/old.xlog").apply { parentFile!!.mkdirs(); writeText("camera $FRONT connected\n") }
        waitForShell()
        tab(R.string.tabbar_more)
        compose.onNodeWithText(text(R.string.log_compass_title)).performClick()
        compose.waitUntil(30_000) { navigator.currentRoute == LogCompassRoute }
        // The file written into logs/xlog before the launch is listed by its name.
        waitForText(log.name)

        compose.onNodeWithText(log.name).performClick()
        compose.waitUntil(30_000) { navigator.currentRoute is LogViewerRoute }
        waitForText("camera $FRONT connected", substring = true)
        // Going back returns to the log list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(30_000) { navigator.currentRoute == LogCompassRoute }

        compose.onNodeWithContentDescription("more").performClick()
        compose.onNodeWithText(text(R.string.log_compass_export_zip_menu)).performClick()
        val started = mutableListOf<Intent>()
        compose.waitUntil(30_000) {
            // nextStartedActivity returns started intents one at a time and then null, which ends
            // the sequence. Every poll collects all the new ones.
            generateSequence { shadowOf(compose.activity).nextStartedActivity }.forEach { started += it }
            started.any { it.action == Intent.ACTION_CHOOSER }
        }
        // The chooser wraps the share intent in EXTRA_INTENT. The inner intent's type shows that a
        // zip is shared.
        val share = started.single { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", share.type)

        compose.onNodeWithContentDescription("more").performClick()
        compose.onNodeWithText(text(R.string.log_compass_clear_all_menu)).performClick()
        compose.clickDialog(text(R.string.log_compass_clear_action))
        compose.waitUntil(30_000) { compose.onAllNodesWithText(log.name).fetchSemanticsNodes().isEmpty() }
        // Clearing removes the file from disk, not only from the list.
        assertFalse(log.exists())
    }

    @Test
    fun guideRowOpensTheWebRouteWithItsUrl() {
        waitForShell()
        tab(R.string.tabbar_more)
        compose.onNodeWithText(text(R.string.global_more_guide)).performClick()
        compose.waitUntil(30_000) { findView<WebView>()?.let { shadowOf(it).lastLoadedUrl } != null }
        // The guide row loads the camera_guide_url resource into the WebView.
        assertEquals(text(R.string.camera_guide_url), shadowOf(findView<WebView>()!!).lastLoadedUrl)
    }
}
