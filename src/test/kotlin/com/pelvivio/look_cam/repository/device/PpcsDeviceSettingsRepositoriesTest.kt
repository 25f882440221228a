/*
 * Runs the PPCS settings repositories (password, SD card, IR, alarm, maintenance and Wi-Fi) end to
 * end through a PpcsSessionManagerImpl wired with real connector, executor and resolver classes.
 * manager() writes the lookcam.camera system properties before building PpcsSdkImpl: id=password
 * pairs, an SD folder and Wi-Fi name:signal pairs. The expected values in the tests follow those
 * properties. Each test uses its own device id, and results are unwrapped with data(), which fails
 * the test on anything but success.
 */
package com.pelvivio.look_cam.repository.device

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.p2p.pppp_api.StandInCamera
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.prefs.LegacyWifiPasswordStore
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.session.DefaultPpcsDeviceIdMapper
import com.pelvivio.look_cam.ppcs.session.PpcsAutoTimeSyncPostLoginAction
import com.pelvivio.look_cam.ppcs.session.PpcsCommandExecutorImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSdkConnector
import com.pelvivio.look_cam.ppcs.session.PpcsSessionCmdBusFactoryImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManagerImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.ppcs.session.PpcsWorkModeResolverImpl
import com.pelvivio.look_cam.ui.device.deviceRepositoryForTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs

/** The device-settings repositories as ServiceLocator builds them, against the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // App is not built yet
class PpcsDeviceSettingsRepositoriesTest {
    /**
     * A fresh folder for each test, passed as the camera's SD card root. The SD test writes a file
     * into it and checks that format empties it.
     */
    @get:Rule val sd = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The session manager with ServiceLocator's arguments; [id] is a camera of its own per test. */
    private fun manager(id: String, password: String): PpcsSessionManagerImpl {
        // Must be set before PpcsSdkImpl is built. The camera with this id accepts only this
        // password, as the password tests show by connecting with it.
        System.setProperty("lookcam.camera.ids", "$id=$password")
        System.setProperty("lookcam.camera.sd", sd.root.path)
        // Comma-separated name:signal pairs, which the Wi-Fi test expects back as HomeNet with 80
        // and Office with 55.
        System.setProperty("lookcam.camera.wifi", "HomeNet:80,Office:55")
        val sdk = PpcsSdkImpl(logger = NoOpLogger, projectId = 1)
        // One executor is shared by the session manager and the command bus factory.
        val executor = PpcsCommandExecutorImpl(NoOpLogger)
        // Warm sessions are enabled, so the password tests disconnect before connecting again to
        // force a new login.
        return PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(NoOpLogger, sdk),
            commandExecutor = executor,
            workModeResolver = PpcsWorkModeResolverImpl(app),
            idMapper = DefaultPpcsDeviceIdMapper,
            projectId = 1,
            sessionCmdBusFactory = PpcsSessionCmdBusFactoryImpl(NoOpLogger, executor),
            logger = NoOpLogger,
            sessionPostLoginAction = PpcsAutoTimeSyncPostLoginAction(NoOpLogger),
            enableWarmSession = true,
        )
    }

    /**
     * Casts to Success and returns its data. Any other result ends the test with that result in
     * the message.
     */
    private fun <T> AppResult<T>.data(): T = (this as? AppResult.Success)?.data ?: error("expected success, got $this")

    @Test
    fun changePasswordChangesCameraAndStoredDevice() = runBlocking {
        val id = "PPCS-000201-PWDCH"
        val manager = manager(id, "admin1")
        val devices = deviceRepositoryForTest(app)
        // The stored device starts with the password the camera was configured with, admin1.
        devices.addDevice(id, "Door", "admin1").data()

        // The old password admin1 matches, so both the camera and the stored device should now
        // hold s3cret.
        PpcsDevicePasswordRepository(NoOpLogger, manager, devices).changePassword(id, "admin1", "s3cret").data()

        assertEquals("s3cret", devices.loadDeviceDetail(id).data().password)
        // Dropping the session makes the next connect log in again: admin1 is now refused with
        // PasswordError and s3cret is accepted.
        manager.disconnect(id)
        assertEquals(PpcsSessionConnectResult.Failure(PpcsSessionState.PasswordError), manager.connect(PpcsSessionConnectRequest(id, "admin1")))
        assertTrue(manager.connect(PpcsSessionConnectRequest(id, "s3cret")) is PpcsSessionConnectResult.Success)
        manager.disconnect(id)
    }

    @Test
    fun wrongOldPasswordIsRefusedAndStoredPasswordKept() = runBlocking {
        val id = "PPCS-000207-PWDNO"
        val manager = manager(id, "admin1")
        val devices = deviceRepositoryForTest(app)
        devices.addDevice(id, "Gate", "admin1").data()

        // guess is not the camera's password, so the change is refused.
        val result = PpcsDevicePasswordRepository(NoOpLogger, manager, devices).changePassword(id, "guess", "s3cret")

        // The error carries the live-view password message. The stored password stays admin1, and
        // the camera still accepts it.
        assertEquals(UiText.Resource(R.string.live_view_error_password), (result as AppResult.Error).message)
        assertEquals("admin1", devices.loadDeviceDetail(id).data().password)
        assertTrue(manager.connect(PpcsSessionConnectRequest(id, "admin1")) is PpcsSessionConnectResult.Success)
        manager.disconnect(id)
    }

    @Test
    fun sdCardInfoThenFormatEmptiesTheCard() = runBlocking {
        val id = "PPCS-000202-SDFMT"
        val repo = PpcsSdCardSettingsRepository(logger = NoOpLogger, sessionManager = manager(id, "pw"))
        // A 1024-byte file on the card, so there is something for format to remove.
        sd.newFile("20240101_080000.mp4").writeBytes(ByteArray(1024))

        val info = repo.load(id, "pw").data().info
        assertEquals(SdCardStatus.Normal, info.status)
        // totalMb may be null; null is treated as 0 and fails the check.
        assertTrue((info.totalMb ?: 0) > 0)

        repo.format(id, "pw").data()
        // No file in the folder survives the format, including the one written above.
        assertEquals(0, sd.root.listFiles()!!.size)
    }

    @Test
    fun irSettingsAreSavedAndReadBack() = runBlocking {
        val id = "PPCS-000203-IRSET"
        val repo = PpcsIrSettingsRepository(logger = NoOpLogger, sessionManager = manager(id, "pw"))
        val night = IrSettings(control = 2, startTime = "19:00", endTime = "06:30", flag = 0)

        repo.save(id, "pw", night).data()

        // Passes only if every saved field comes back unchanged, since the two IrSettings values
        // are compared with equals.
        assertEquals(night, repo.load(id, "pw").data())
    }

    @Test
    fun alarmSettingsAreSavedAndReadBack() = runBlocking {
        val id = "PPCS-000204-ALARM"
        val repo = PpcsAlarmSettingsRepository(logger = NoOpLogger, sessionManager = manager(id, "pw"))
        // Both time ranges, the flags, the interval and the sensitivity are set, so the round trip
        // checks every field.
        val alarm = AlarmSettings(
            timeEnabled = true, startTime = "08:00", endTime = "12:00", flag = 1, twoTime = "14:00", twoEnd = "18:00",
            audioEnabled = false, pushEnabled = true, osdEnabled = true, intervalSeconds = 60, sensitivity = 3,
        )

        repo.save(id, "pw", alarm).data()

        assertEquals(alarm, repo.load(id, "pw").data())
    }

    @Test
    fun syncTimeSetsCameraClockAndRebootRestartsIt() = runBlocking {
        val id = "PPCS-000205-MAINT"
        val repo = PpcsDeviceMaintenanceRepository(NoOpLogger, manager(id, "pw"), deviceRepositoryForTest(app))

        repo.syncTime(id, "pw").data()
        // Reads what the camera stored for the AppointDev command. The test expects state 3 after
        // syncTime and state 1 after reboot.
        val clock = StandInCamera.stored(id, "AppointDev")
        // Local time in seconds is epoch seconds plus the zone offset; for example, an offset of
        // 3600 adds one hour. The camera's time must be within 30 seconds of it.
        val localNow = System.currentTimeMillis() / 1000 + TimeUtil.currentTimezoneOffsetSeconds()
        assertEquals(3, clock.getInt("state"))
        assertTrue(abs(clock.getLong("time") - localNow) < 30)

        repo.reboot(id, "pw").data()
        assertEquals(1, StandInCamera.stored(id, "AppointDev").getInt("state"))
    }

    @Test
    fun wifiConfigListsNetworksTheCameraSees() = runBlocking {
        val id = "PPCS-000206-WIFIS"
        val repo = PpcsWifiConfigRepository(NoOpLogger, manager(id, "pw"), LegacyWifiPasswordStore(app))

        val state = repo.loadWifiConfig(id, "pw").data()

        // Entries flagged isOther are dropped, leaving the configured networks in property order
        // with their signal values.
        assertEquals(listOf("HomeNet" to 80, "Office" to 55), state.items.filterNot { it.isOther }.map { it.ssid to it.signal })
    }
}
