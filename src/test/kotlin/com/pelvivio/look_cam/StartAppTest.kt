package com.pelvivio.look_cam

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AboutRoute
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.navigation.MoreHomeRoute
import com.pelvivio.look_cam.navigation.WebViewRoute
import com.pelvivio.look_cam.testing.StartRule
import com.pelvivio.stub.server.CameraCloudServer
import java.io.File
import java.nio.file.Files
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric creates App and launches MainActivity, with the camera stand-in
 * (-Dlookcam.camera.ids) and the server stand-in (-Dlookcam.server.url, else one is started here).
 * startShowsDeviceTab writes what the screen shows, once the camera is listed, to target/start-device-tab.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartAppTest {
    companion object {
        private var server: CameraCloudServer? = null

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            if (System.getProperty("lookcam.camera.ids").isNullOrBlank()) {
                System.setProperty("lookcam.camera.ids", "PPCS-000123-TESTA=123456")
            }
            if (System.getProperty("lookcam.server.url").isNullOrBlank()) {
                server = CameraCloudServer(Files.createTempDirectory("lookcam-server").toFile()).start()
                System.setProperty("lookcam.server.url", server!!.url)
            }
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            server?.let {
                it.stop()
                System.clearProperty("lookcam.server.url")
            }
            server = null
        }
    }

    @get:Rule(order = 0) val reset = StartRule()

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val navigator get() = compose.activity.requireLookCamNavigator()

    private fun text(id: Int) = compose.activity.getString(id)

    /** The splash is held until the bootstrap ends; then the shell shows its five tabs. */
    private fun waitForShell() {
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText(text(R.string.tabbar_more)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
    }

    private fun tab(id: Int) = compose.onNodeWithText(text(id), useUnmergedTree = true)

    @Test
    fun startShowsDeviceTab() {
        waitForShell()
        assertTrue(compose.activity.application is App)
        assertEquals(LookCamTopLevelTab.Device, navigator.currentTopLevelTab)
        listOf(R.string.tabbar_device, R.string.tabbar_photos, R.string.tabbar_videos, R.string.tabbar_message, R.string.tabbar_more)
            .forEach { tab(it).assertExists() }
        // The LAN import lists the stand-in camera (the first of -Dlookcam.camera.ids) a moment after the bar shows.
        val camera = System.getProperty("lookcam.camera.ids")!!.substringBefore(',').substringBefore('=')
        compose.waitUntil(60_000) { compose.onAllNodesWithText(camera).fetchSemanticsNodes().isNotEmpty() }
        // Its status check reaches the camera, which has the password the import gives it.
        val online = hasText(camera) and hasText(text(R.string.device_status_online))
        compose.waitUntil(60_000) { compose.onAllNodes(online).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.onAllNodesWithText(camera).onFirst().assertIsDisplayed()
        val png = File("target/start-device-tab.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(png.length() > 0)
    }

    @Test
    fun tabsKeepTheirOwnBackStacksAndBackPops() {
        waitForShell()
        tab(R.string.tabbar_more).performClick()
        compose.waitForIdle()
        assertEquals(LookCamTopLevelTab.More, navigator.currentTopLevelTab)
        compose.runOnUiThread { navigator.navigate(AboutRoute) }
        compose.waitForIdle()
        // The bar shows only on tab roots.
        assertTrue(compose.onAllNodesWithText(text(R.string.tabbar_photos)).fetchSemanticsNodes().isEmpty())

        compose.runOnUiThread { navigator.selectTopLevel(LookCamTopLevelTab.Photos) }
        compose.waitForIdle()
        tab(R.string.tabbar_more).performClick()
        compose.waitForIdle()
        assertEquals(AboutRoute, navigator.currentRoute)

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertTrue(navigator.currentRoute is MoreHomeRoute)
        tab(R.string.tabbar_photos).assertExists()
    }

    private fun deliver(intent: Intent) = compose.runOnUiThread {
        // onNewIntent is protected; Android calls it for the singleTask activity. The activity keeps
        // the new intent (setIntent); the launch intent is put back afterwards because the test
        // rule's scenario recognises its activity by it.
        val launchIntent = compose.activity.intent
        android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(compose.activity, intent)
        compose.activity.intent = launchIntent
    }

    @Test
    fun pushExtrasAndDeepLinkOpenTheirTarget() {
        waitForShell()
        val url = "${System.getProperty("lookcam.server.url")}promo"
        deliver(Intent().putExtra("push_open_tab", "message").putExtra("push_target", "web").putExtra("push_url", url))
        compose.waitForIdle()
        assertEquals(LookCamTopLevelTab.Message, navigator.currentTopLevelTab)
        assertEquals(url, (navigator.currentRoute as WebViewRoute).url)

        // The agoo deep link: its url becomes the message's image list, opened in the preview.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("agoo://push/thirdpush?url=${Uri.encode(url)}&title=Promo")))
        compose.waitForIdle()
        assertEquals(listOf(url), (navigator.currentRoute as LocalMediaPreviewRoute).urlList)
    }

    /**
     * Past the usage thresholds, the Device home asks Play for the review when it starts again; Play's
     * review library finds no Play Store here, and the failure is handed back to the tracker.
     */
    @Test
    fun deviceHomeAsksForTheReviewOncePastTheThresholds() {
        waitForShell()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("PPCS-000123-TESTA").fetchSemanticsNodes().isNotEmpty() }
        fun logged() = ShadowLog.getLogs().joinToString { "${it.tag}|${it.msg}" }
        assertFalse(logged().contains("inAppReview"))
        val tracker = ServiceLocator.reviewPromptTracker
        repeat(3) { tracker.recordPreviewSuccess(System.currentTimeMillis()) }
        tracker.recordMediaActionSuccess(System.currentTimeMillis())

        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(30_000) { logged().contains("inAppReview.failed") }
        assertTrue(logged().contains("requestReviewFlow failed"))
        assertEquals(0L, tracker.snapshot().requestInFlightAtMs)
    }
}
