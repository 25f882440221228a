/*
 * Drives MainActivity under Robolectric against a local CameraCloudServer, with camera settings
 * passed as lookcam.camera.* system properties. It checks results through the app's repositories,
 * the navigator's current route and the values StandInCamera stores. The server starts once per
 * class, and its URL is published as a property before any activity launches. Each test gets a new
 * camera id from a shared counter and its own SD folder, and the reset rule, ordered outside the
 * activity rule, sets the properties and empties the saved devices. Each test first waits for the
 * LAN import to list that camera online, then acts through taps, dialogs or direct navigation and
 * polls with until.
 */
package com.pelvivio.look_cam.ui.device

import android.os.Looper
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import com.pelvivio.look_cam.testing.StartRule
import com.pelvivio.look_cam.testing.clickDialog
import com.pelvivio.look_cam.testing.dialogText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceMenuRoute
import com.pelvivio.look_cam.navigation.AlarmSettingsRoute
import com.pelvivio.look_cam.navigation.DevicePasswordRoute
import com.pelvivio.look_cam.navigation.IrSettingsRoute
import com.pelvivio.look_cam.navigation.LookCamRoute
import com.pelvivio.look_cam.navigation.SdCardSettingsRoute
import com.p2p.pppp_api.StandInCamera
import org.junit.rules.TemporaryFolder
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasSetTextAction
import org.robolectric.shadows.ShadowWifiInfo
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelvivio.look_cam.ui.device.add.CaptureActivity
import com.pelvivio.stub.camera.CameraFrameSource
import com.pelvivio.look_cam.navigation.AddDeviceRoute
import com.pelvivio.look_cam.navigation.DeviceDetailRoute
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.MultiPreviewRoute
import com.pelvivio.look_cam.ui.device.live.latestPreviewFrame
import com.pelvivio.look_cam.ui.device.multi.MmkvMultiPreviewSlotStore
import com.pelvivio.look_cam.ui.device.multi.MultiPreviewSlotRecord
import com.pelvivio.stub.server.CameraCloudServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Device jobs from the start: MainActivity is launched as Android launches it, with the
 * camera stand-in; the cameras it lists are found on the LAN and imported when the Device tab opens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class DeviceFromStartTest {
    companion object {
        /**
         * This counter is shared across test instances, and the id is built with ++cameras. The
         * first test therefore gets PPCS-000301-FROMS, the next PPCS-000302-FROMS, and so on.
         */
        private var cameras = 300
        /**
         * Nullable so that stopStandIns can still run if startup failed before the assignment.
         */
        private var server: CameraCloudServer? = null
        private lateinit var data: java.io.File

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Created once per class. The 4G test later writes its IMEI lookup file into this
            // folder while the server is running.
            data = Files.createTempDirectory("lookcam-server").toFile()
            server = CameraCloudServer(data).start()
            // JUnit runs @BeforeClass before any test's rules, so the property is in place before
            // each activity launch.
            System.setProperty("lookcam.server.url", server!!.url)
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            server?.stop()
            server = null
            System.clearProperty("lookcam.server.url")
            // Also clears the per-test camera properties the reset rule set, so none of them
            // outlive this class in the same JVM.
            listOf("ids", "sd", "wifi").forEach { System.clearProperty("lookcam.camera.$it") }
        }
    }

    /** A camera of its own per test: the stand-in keeps each camera's settings for the whole run. */
    private val cam = "PPCS-%06d-FROMS".format(++cameras)

    /**
     * JUnit applies lower orders first, so name (-2) and sd (-1) wrap reset (0), which wraps
     * compose (1). As a result, sd's folder and the method name exist when reset reads them.
     */
    @get:Rule(order = -1) val sd = TemporaryFolder()

    @get:Rule(order = -2) val name = org.junit.rules.TestName()

    @get:Rule(order = 0) val reset = StartRule {
        // The IR test's camera is of the type that has night vision.
        System.setProperty("lookcam.camera.ids", "$cam=123456" + if (name.methodName.startsWith("ir")) ":ipcaudio" else "")
        System.setProperty("lookcam.camera.sd", sd.root.path)
        // HomeNet and Office are the network names the Wi-Fi tests join and pick.
        System.setProperty("lookcam.camera.wifi", "HomeNet:80,Office:55")
        runBlocking { ServiceLocator.deviceRepository.deleteAllDevices() } // saved devices outlive a test
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val navigator: com.pelvivio.look_cam.navigation.LookCamNavigator get() = compose.activity.requireLookCamNavigator()

    /**
     * On timeout or any other throwable, this prints every root's semantics tree (dialogs appear
     * as separate roots) and the current route. It then rethrows, so the test still fails with the
     * original error.
     */
    private fun until(ms: Long, c: () -> Boolean) = try { compose.waitUntil(ms, c) } catch (e: Throwable) {
        compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().indices.forEach { println(compose.onAllNodes(androidx.compose.ui.test.isRoot())[it].printToString()) }
        println("ROUTE " + navigator.currentRoute); throw e }

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Matches the whole text against the merged tree and is true when at least one node matches.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * A non-Success result fails the test with ClassCastException rather than returning an empty
     * list.
     */
    private fun savedIds() = (runBlocking { ServiceLocator.deviceRepository.loadDevices() } as AppResult.Success).data.map { it.deviceId }

    /** The shell is up and the LAN import has put the stand-in camera on the list, online. */
    private fun waitForOnlineCamera() {
        until(30_000) { has(text(R.string.tabbar_more)) }
        // The online text is looked for anywhere on screen, not inside the camera's row.
        until(60_000) { has(cam) && has(text(R.string.device_status_online)) }
    }

    private fun openRowMenu() {
        // Index 0 is the first row's settings button. Every caller has only the one imported
        // camera saved at this point.
        compose.onAllNodesWithContentDescription(text(R.string.device_settings))[0].performClick()
        // The menu counts as open once dialogText finds its reconnect item.
        until(15_000) { compose.dialogText(text(R.string.device_action_reconnect)) != null }
    }

    @Test
    fun lanCameraIsAddedWithToastAndListedOnline() {
        until(30_000) { has(text(R.string.tabbar_more)) }
        // The import's message is device_add_success formatted with 1.
        until(60_000) { compose.dialogText(text(R.string.device_add_success, 1)) != null }
        waitForOnlineCamera()
        // Exactly one camera is saved: the LAN import added the property's camera and nothing
        // else.
        assertEquals(listOf(cam), savedIds())
        // The camera still has the default password: a tap asks to change it first.
        compose.onNodeWithText(cam).performClick()
        compose.clickDialog(text(R.string.global_skip))
        until(30_000) { navigator.currentRoute is LiveViewRoute }
    }

    @Test
    fun rowMenuReconnectsShowsQrOpensEditAndSettingsAndDeletes() {
        waitForOnlineCamera()
        openRowMenu()
        compose.clickDialog(text(R.string.device_action_reconnect))
        until(45_000) { has(text(R.string.device_status_online)) }

        openRowMenu()
        compose.clickDialog(text(R.string.device_action_qr_code))
        until(15_000) { compose.dialogText(text(R.string.media_share)) != null }
        compose.clickDialog(text(R.string.global_ok))

        openRowMenu()
        compose.clickDialog(text(R.string.device_action_edit))
        until(30_000) { navigator.currentRoute is DeviceDetailRoute }
        assertEquals(cam, (navigator.currentRoute as DeviceDetailRoute).deviceId)
        // Navigation runs on the UI thread. The next wait needs cam back on screen, not just the
        // route.
        compose.runOnUiThread { navigator.navigateUp() }
        until(15_000) { navigator.currentRoute is DeviceHomeRoute && has(cam) }

        openRowMenu()
        compose.clickDialog(text(R.string.device_action_remote_settings))
        until(30_000) { navigator.currentRoute is DeviceSettingsRoute }
        compose.runOnUiThread { navigator.navigateUp() }
        until(15_000) { navigator.currentRoute is DeviceHomeRoute && has(cam) }

        openRowMenu()
        compose.clickDialog(text(R.string.device_action_delete))
        // Delete takes two taps: the menu item, then the confirm button.
        compose.clickDialog(text(R.string.global_delete))
        until(15_000) { !has(cam) }
        assertTrue(savedIds().isEmpty())
    }

    @Test
    fun addMenuOnlineAddSavesTheTypedCamera() {
        waitForOnlineCamera()
        compose.onNodeWithText("+").performClick()
        until(15_000) { has(text(R.string.add_menu_online)) }
        compose.onNodeWithText(text(R.string.add_menu_online)).performClick()
        until(15_000) { navigator.currentRoute is AddDeviceRoute }

        // A mistake the screen checks: no id.
        compose.onNodeWithText(text(R.string.global_add)).performClick()
        // Lets the click settle. With no id entered, the screen stays on AddDeviceRoute.
        compose.waitForIdle()
        assertTrue(navigator.currentRoute is AddDeviceRoute)

        // Fields are found by their hint text. The typed id differs from every per-test id by its
        // TYPED suffix.
        compose.onNodeWithText(text(R.string.device_add_id_hint)).performTextInput("PPCS-000302-TYPED")
        compose.onNodeWithText(text(R.string.dev_setting_acc_pwd)).performTextInput("pw2")
        compose.onNodeWithText(text(R.string.device_alias_hint)).performTextInput("Garage")
        compose.onNodeWithText(text(R.string.global_add)).performClick()
        // Saved: the form closes back to the add menu, and the list shows the new camera.
        until(30_000) { navigator.currentRoute is AddDeviceMenuRoute }
        // Going back from the add menu returns to the device list, where the alias Garage shows
        // for the new camera.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        until(30_000) { navigator.currentRoute is DeviceHomeRoute && has("Garage") }
        // Compared as sets, since the load order of saved devices is not relied on.
        assertEquals(setOf(cam, "PPCS-000302-TYPED"), savedIds().toSet())
    }

    @Test
    fun editDeviceRenamesTheCamera() {
        waitForOnlineCamera()
        openRowMenu()
        compose.clickDialog(text(R.string.device_action_edit))
        until(30_000) { has(text(R.string.device_save)) }
        // Cleared first so that Porch replaces the old alias instead of being appended to it.
        compose.onNodeWithText(text(R.string.device_alias_hint)).performTextClearance()
        compose.onNodeWithText(text(R.string.device_alias_hint)).performTextInput("Porch")
        compose.onNodeWithText(text(R.string.device_save)).performClick()
        until(30_000) { navigator.currentRoute is DeviceHomeRoute && has("Porch") }
        val saved = runBlocking { ServiceLocator.deviceRepository.loadDevices() } as AppResult.Success
        // single() also fails if anything other than exactly one device is saved.
        assertEquals("Porch", saved.data.single().alias)
    }

    private fun <T> AppResult<T>.data(): T = (this as AppResult.Success).data

    private fun open(route: LookCamRoute, loaded: Int) {
        waitForOnlineCamera()
        // Jumps straight to the route once the import is done. loaded is the string the test takes
        // as the sign that the screen has loaded.
        compose.runOnUiThread { navigator.navigate(route) }
        until(45_000) { has(text(loaded)) }
    }

    @Test
    fun settingsHubRestartsTheCamera() {
        open(DeviceSettingsRoute(cam), R.string.dev_setting_reboot_title)
        // Scrolls the hub's list until the reboot row is on screen, so the next lookup can find
        // it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.dev_setting_reboot_title)))
        compose.onNodeWithText(text(R.string.dev_setting_reboot_title)).performClick()
        compose.clickDialog(text(R.string.global_reboot))
        // Polls what StandInCamera recorded for the AppointDev command until its state field is 1.
        until(30_000) { StandInCamera.stored(cam, "AppointDev").optInt("state") == 1 }
    }

    @Test
    fun passwordScreenChangesCameraAndSavedPassword() {
        open(DevicePasswordRoute(cam), R.string.dev_setting_acc_pwd_new_hint)
        // 123456 is the password the reset rule gave the camera.
        compose.onNodeWithText(text(R.string.dev_setting_acc_pwd_old_hint)).performTextInput("123456")
        compose.onNodeWithText(text(R.string.dev_setting_acc_pwd_new_hint)).performTextInput("abc12345")
        compose.onNodeWithText(text(R.string.dev_setting_acc_pwd_confirm_hint)).performTextInput("abc12345")
        compose.onNodeWithText(text(R.string.device_save)).performClick()
        // Polls the app's saved device detail until it holds the new password.
        until(45_000) { runBlocking { ServiceLocator.deviceRepository.loadDeviceDetail(cam) }.data().password == "abc12345" }
    }

    @Test
    fun sdCardScreenFormatsTheCard() {
        // sd.root is the folder the reset rule passed as lookcam.camera.sd. This 1 KiB file gives
        // the format something to remove.
        sd.newFile("20240101_080000.mp4").writeBytes(ByteArray(1024))
        open(SdCardSettingsRoute(cam), R.string.dev_setting_sd_btn_format)
        compose.onNodeWithText(text(R.string.dev_setting_sd_btn_format)).performScrollTo().performClick()
        compose.clickDialog(text(R.string.global_format))
        until(45_000) { sd.root.listFiles()!!.isEmpty() }
    }

    @Test
    fun irRowOfAnAudioCameraOpensTheIrScreenWhichSavesTheScheduledMode() {
        // The snapshot is taken straight from the repository before the screen changes anything.
        // The final wait passes on any difference from it, not only on the timer mode.
        val before = runBlocking { ServiceLocator.irSettingsRepository.load(cam, "123456") }.data()
        waitForOnlineCamera()
        openRowMenu()
        compose.clickDialog(text(R.string.device_action_remote_settings))
        until(45_000) { has(text(R.string.dev_setting_ir)) }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.dev_setting_ir)))
        compose.onNodeWithText(text(R.string.dev_setting_ir)).performClick()
        // Both the route and the timer mode row must be present before tapping.
        until(45_000) { navigator.currentRoute is IrSettingsRoute && has(text(R.string.dev_setting_ir_mode_timer)) }
        compose.onNodeWithText(text(R.string.dev_setting_ir_mode_timer)).performClick()
        compose.onNodeWithText(text(R.string.device_save)).performClick()
        until(45_000) { runBlocking { ServiceLocator.irSettingsRepository.load(cam, "123456") }.data() != before }
    }

    @Test
    fun alarmScreenSavesTheSensitivity() {
        val before = runBlocking { ServiceLocator.alarmSettingsRepository.load(cam, "123456") }.data()
        open(AlarmSettingsRoute(cam), R.string.dev_setting_alarm_interval)
        // Matched as a substring, so the row is found even when its text holds more than the level
        // label.
        compose.onNodeWithText(text(R.string.dev_setting_alarm_level), substring = true).performScrollTo().performClick()
        compose.clickDialog(text(R.string.dev_setting_alarm_level_high))
        compose.onNodeWithText(text(R.string.device_save)).performClick()
        until(45_000) { runBlocking { ServiceLocator.alarmSettingsRepository.load(cam, "123456") }.data() != before }
    }

    /** The multi preview's picture; the preview gets a surface as Android would give it (see latestPreviewFrame). */
    private fun shownFrame() = latestPreviewFrame(compose.activity.window.decorView)

    @Test
    fun multiPreviewKeepsThePickedCameraReconnectsAndClearsIt() {
        waitForOnlineCamera()
        // Each preview gets its surface right after it is laid out, before its stream can start.
        val decor = compose.activity.window.decorView
        // Registered before the multi preview opens, so every later layout queues shownFrame ahead
        // of other main-thread work. Its result is dropped here.
        decor.viewTreeObserver.addOnGlobalLayoutListener { decor.handler.postAtFrontOfQueue { shownFrame() } }
        compose.onNodeWithContentDescription(text(R.string.media_filter_select_device)).performClick()
        until(30_000) { navigator.currentRoute is MultiPreviewRoute && has(text(R.string.multi_preview_title)) }
        // Taps the first node described as ok, then chooses cam through clickDialog.
        compose.onAllNodesWithContentDescription(text(R.string.ok))[0].performClick()
        compose.clickDialog(cam)
        until(45_000) { has(cam) && shownFrame() != null }
        // Once a frame shows, slot 0 is stored as bound to cam.
        assertEquals(MultiPreviewSlotRecord.Bound(cam), MmkvMultiPreviewSlotStore(compose.activity).readSlots()[0])

        // Kept: the screen opened again shows the camera in its slot.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        until(30_000) { navigator.currentRoute is DeviceHomeRoute }
        compose.onNodeWithContentDescription(text(R.string.media_filter_select_device)).performClick()
        until(30_000) { navigator.currentRoute is MultiPreviewRoute && has(cam) }

        compose.onNodeWithContentDescription(text(R.string.more)).performClick()
        compose.clickDialog(text(R.string.device_action_reconnect))
        // After reconnect, the online text is awaited through dialogText rather than has.
        until(45_000) { compose.dialogText(text(R.string.device_status_online)) != null }

        compose.onNodeWithContentDescription(text(R.string.more)).performClick()
        compose.clickDialog(text(R.string.multi_preview_action_remove_device))
        until(15_000) { !has(cam) }
        // Removing the camera leaves slot 0 stored as ExplicitEmpty rather than missing.
        assertEquals(MultiPreviewSlotRecord.ExplicitEmpty, MmkvMultiPreviewSlotStore(compose.activity).readSlots()[0])
    }

    /** The QR scan the add screen starts, run on a frame showing [code]; its answer goes back to the screen. */
    private fun scanCode(code: String) {
        // The scan tap started an activity for result, which Robolectric records instead of
        // launching. This takes that recorded intent.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // Resumed but never shown: the scan reads frames, and its overlay (a scan line sweeping forever) is not drawn.
        val capture = Robolectric.buildActivity(CaptureActivity::class.java, started.intent).create().start().resume()
        // The QR code is drawn pixel by pixel into a 240 by 240 ARGB bitmap: set matrix bits
        // become black and the rest white.
        val size = 240
        val frame = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size)
        for (x in 0 until size) for (y in 0 until size) frame.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        CameraFrameSource.deliver(frame)
        // Runs the main-thread work queued after the frame is delivered, so that work is done
        // before the capture activity's result is read.
        shadowOf(Looper.getMainLooper()).idle()
        val result = shadowOf(capture.get())
        capture.pause().stop().destroy()
        // Hands the recorded result code and intent back to MainActivity as the result for the
        // intent it started.
        shadowOf(compose.activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
    }

    @Test
    fun fourGAddResolvesTheScannedImeiThroughTheLookupServer() {
        java.io.File(data, "imei").mkdirs()
        // Written into the server's data folder before the scan. The file is named by the IMEI
        // that the scanned code carries.
        java.io.File(data, "imei/861234567890123.properties").writeText("dev_id=PPCS-000303-FOURG\nicc_id=8986001\n")
        waitForOnlineCamera()
        compose.onNodeWithText("+").performClick()
        until(15_000) { has(text(R.string.add_menu_4g)) }
        compose.onNodeWithText(text(R.string.add_menu_4g)).performClick()
        until(15_000) { navigator.currentRoute is AddDeviceRoute }

        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        compose.onNodeWithText(text(R.string.add_dev_scan)).performClick()
        compose.waitForIdle()
        scanCode("SN:1;IMEI:861234567890123")
        // The id from the lookup file showing on the form means the IMEI was resolved through the
        // server.
        until(30_000) { has("PPCS-000303-FOURG") }
        compose.onNodeWithText(text(R.string.dev_setting_acc_pwd)).performTextInput("pw44")
        compose.onNodeWithText(text(R.string.global_add)).performClick()
        until(30_000) { navigator.currentRoute is AddDeviceMenuRoute }
        assertEquals(setOf(cam, "PPCS-000303-FOURG"), savedIds().toSet())
    }

    /** Another camera comes on the LAN after the start's import. */
    private fun secondCamera(id: String) = System.setProperty("lookcam.camera.ids", "$cam=123456,$id=123456")

    /** The phone joins the Wi-Fi [ssid] with the address [ip] (the camera's hotspot hands out 192.168.100.x). */
    private fun joinWifi(ssid: String, ip: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName(ip))
        shadowOf(compose.activity.application.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        // Android reports the SSID only to apps holding location permission, so both location
        // permissions are granted along with it.
        shadowOf(compose.activity.application).grantPermissions(
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun openAddMenuItem(item: Int) {
        waitForOnlineCamera()
        compose.onNodeWithText("+").performClick()
        until(15_000) { has(text(item)) }
        compose.onNodeWithText(text(item)).performClick()
    }

    @Test
    fun lanSearchAddsTheCameraPicked() {
        openAddMenuItem(R.string.add_menu_online)
        // Set after the start's import has run, so only the LAN search can find this camera. That
        // is why it is asserted as not yet saved.
        secondCamera("PPCS-000304-LANCM")
        until(15_000) { has(text(R.string.add_dev_lan_search)) }
        compose.onNodeWithText(text(R.string.add_dev_lan_search)).performClick()
        until(45_000) { has("PPCS-000304-LANCM") }
        assertTrue("PPCS-000304-LANCM" !in savedIds())
        compose.onNodeWithText("PPCS-000304-LANCM").performClick()
        // The row turns to "added" once the camera is saved.
        until(30_000) { compose.onAllNodes(hasText("PPCS-000304-LANCM") and hasText(text(R.string.device_add_lan_exist))).fetchSemanticsNodes().isNotEmpty() }
        assertTrue("PPCS-000304-LANCM" in savedIds())
    }

    @Test
    fun hotspotAddSavesTheCameraWhoseHotspotThePhoneJoined() {
        openAddMenuItem(R.string.add_menu_ap)
        secondCamera("FHBB-123456-APCAM")
        // The phone's SSID matches the new camera's id, and its address lies in 192.168.100.x.
        joinWifi("FHBB-123456-APCAM", "192.168.100.2")
        until(15_000) { has(text(R.string.global_continue)) }
        compose.onNodeWithText(text(R.string.global_continue)).performClick()
        until(45_000) { navigator.currentRoute is DeviceHomeRoute && has("F123456APCAM") }
        // The saved id is F123456APCAM, not the SSID text FHBB-123456-APCAM.
        assertEquals(setOf(cam, "F123456APCAM"), savedIds().toSet())
    }

    @Test
    fun wifiSetupSendsThePickedNetworkAndSucceedsWhenTheCameraIsBackOnIt() {
        openAddMenuItem(R.string.add_menu_wifi)
        // HomeNet with a 192.168.1.x address, outside the hotspot's 192.168.100.x range.
        joinWifi("HomeNet", "192.168.1.20")
        until(15_000) { has(text(R.string.global_continue)) }
        compose.onNodeWithText(text(R.string.global_continue)).performClick()
        // On the home network the app searches the LAN; the user picks the camera to set up.
        until(45_000) { has(cam) }
        compose.onNodeWithText(cam).performClick()
        setWifiToOffice()
        // Success after the add-device flow returns to the Device tab's root.
        until(30_000) { navigator.currentRoute is DeviceHomeRoute }
    }

    @Test
    fun wifiSetupFromTheSettingsHubReturnsToTheHubOnSuccess() {
        open(DeviceSettingsRoute(cam), R.string.dev_setting_wifi_title)
        compose.onNodeWithText(text(R.string.dev_setting_wifi_title)).performClick()
        setWifiToOffice()
        until(30_000) { navigator.currentRoute is DeviceSettingsRoute }
    }

    /** Picks Office on the Wi-Fi screen, sends its password and waits for the camera to come back on it. */
    private fun setWifiToOffice() {
        until(45_000) { has("Office") }
        compose.onNodeWithText("Office").performClick()
        // The password field is found as a node that takes text input; onNode then needs exactly
        // one such node.
        until(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("office-pw1")
        // The dialog's confirm button uses the platform's OK string, not the app's.
        compose.onNodeWithText(compose.activity.getString(android.R.string.ok)).performClick()
        // The camera has taken the network once its stored DevInfo names Office. The password it
        // received is checked next.
        until(45_000) { StandInCamera.stored(cam, "DevInfo").optString("wifissid") == "Office" }
        assertEquals("office-pw1", StandInCamera.stored(cam, "DevInfo").optString("wifipwd"))
        // The camera drops its link to join Office and answers again a few seconds later. While the
        // user waits, the app's clock (the paused main looper's) moves on with the wall clock.
        var last = System.currentTimeMillis()
        until(90_000) {
            val now = System.currentTimeMillis()
            // Advances the paused main looper by the wall time since the last poll. If 120 ms
            // passed, tasks due within those 120 ms run, and last moves on so no time is counted
            // twice.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
            last = now
            compose.dialogText(text(R.string.dev_setting_wifi_scuuess)) != null
        }
    }
}
