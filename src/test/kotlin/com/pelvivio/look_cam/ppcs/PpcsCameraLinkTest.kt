/*
 * Checks the session manager end to end against the camera the SDK reaches through two JVM system
 * properties: a list of known camera ids with their passwords, and a folder that serves as the
 * camera's SD card. Each test builds a fresh manager with manager(), connects with an id and
 * password, sends typed commands through the manager's extension functions, and checks the typed
 * results. Connect results are compared as values, so a refused login must yield exactly Failure
 * with the expected PpcsSessionState.
 */
package com.pelvivio.look_cam.ppcs

import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsModifyPasswordRequest
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsSetLedInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.getLedInfo
import com.pelvivio.look_cam.ppcs.protocol.config.modifyPassword
import com.pelvivio.look_cam.ppcs.protocol.config.setLedInfo
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsGetTfVideoListRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.getTfVideoList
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The session manager built as ServiceLocator builds it, talking to the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // App is not built yet
class PpcsCameraLinkTest {
    /**
     * Matches the first entry of lookcam.camera.ids below, so connecting with "admin1" succeeds
     * and other passwords are refused.
     */
    private val id = "PPCS-000123-TESTA"

    /**
     * A new folder for each test, so SD files written by one test never show up in another test's
     * listing.
     */
    @get:Rule val sd = TemporaryFolder()

    /** Built with ServiceLocator's arguments (ServiceLocator itself does not compile yet). */
    private fun manager(): PpcsSessionManagerImpl {
        // Each comma-separated entry pairs a camera id with its login password, as the tests bear
        // out: the listed password connects, another gives PasswordError, and an unlisted id gives
        // InvalidId. The properties are set before the SDK below is created and are global to the
        // JVM, so the last test to set them wins.
        System.setProperty("lookcam.camera.ids", "$id=admin1,PPCS-000999-OTHER=x,PPCS-000555-SDCRD=pw")
        System.setProperty("lookcam.camera.sd", sd.root.path)
        // The SDK and the manager both get projectId 1, the same value StandInCameraSetup uses.
        val sdk = PpcsSdkImpl(logger = NoOpLogger, projectId = 1)
        // One executor is shared by the manager and the command bus factory, so both send over the
        // same executor.
        val executor = PpcsCommandExecutorImpl(NoOpLogger)
        return PpcsSessionManagerImpl(
            connector = PpcsSdkConnector(NoOpLogger, sdk),
            commandExecutor = executor,
            workModeResolver = PpcsWorkModeResolverImpl(ApplicationProvider.getApplicationContext()),
            idMapper = DefaultPpcsDeviceIdMapper,
            projectId = 1,
            sessionCmdBusFactory = PpcsSessionCmdBusFactoryImpl(NoOpLogger, executor),
            logger = NoOpLogger,
            sessionPostLoginAction = PpcsAutoTimeSyncPostLoginAction(NoOpLogger),
            enableWarmSession = true,
        )
    }

    @Test
    fun listsSdCardFilesPageByPage() = runBlocking {
        // Three files of 2048 bytes each. With count = 2, page 2 starts after the first two
        // entries and holds only the third file, while allCount still reports all three.
        listOf("20240101_080000.mp4", "20240101_090000.mp4", "20240102_070000.mp4").forEach { sd.newFile(it).writeBytes(ByteArray(2048)) }
        val manager = manager()
        // Commands below need a connected session, so the test stops at once if the login does not
        // return Success.
        assertTrue(manager.connect(PpcsSessionConnectRequest("PPCS-000555-SDCRD", "pw")) is PpcsSessionConnectResult.Success)
        val page2 = (manager.getTfVideoList("PPCS-000555-SDCRD", PpcsGetTfVideoListRequest(page = 2, count = 2)) as PpcsTypedCommandResult.Success).value
        assertEquals(3, page2.allCount)
        assertEquals(listOf("20240102_070000.mp4"), page2.items.map { it.name })
        assertEquals(2048L, page2.items.single().sizeBytes)
        manager.disconnect("PPCS-000555-SDCRD")
    }

    @Test
    fun loginSetAndReadBackThenPasswordChangeTakesEffect() = runBlocking {
        val manager = manager()
        assertTrue(manager.connect(PpcsSessionConnectRequest(id, "admin1")) is PpcsSessionConnectResult.Success)

        // Sets known values so the read-back can tell them apart from the camera's defaults.
        manager.setLedInfo(id, PpcsSetLedInfoRequest(control = 2, startTime = "07:30", endTime = "21:15", flag = 5))
        val led = (manager.getLedInfo(id) as PpcsTypedCommandResult.Success).value
        assertEquals(2, led.control)
        assertEquals("07:30", led.startTime)
        assertEquals(5, led.flag)

        // A result of 0 is what the test accepts as a successful change.
        val changed = (manager.modifyPassword(id, PpcsModifyPasswordRequest("admin1", "newpw")) as PpcsTypedCommandResult.Success).value
        assertEquals(0, changed.result)
        // Disconnects before logging in again, so the next connect performs a fresh login instead
        // of reusing the open session.
        manager.disconnect(id)
        // The old password is now refused, so the change persists on the camera beyond the session
        // that made it.
        assertEquals(PpcsSessionConnectResult.Failure(PpcsSessionState.PasswordError), manager.connect(PpcsSessionConnectRequest(id, "admin1")))
        assertTrue(manager.connect(PpcsSessionConnectRequest(id, "newpw")) is PpcsSessionConnectResult.Success)
        manager.disconnect(id)
    }

    @Test
    fun wrongPasswordAndUnknownIdAreRefused() = runBlocking {
        val manager = manager()
        // The id is known but the password is not its listed "x", so the login is refused with
        // PasswordError and not InvalidId.
        assertEquals(
            PpcsSessionConnectResult.Failure(PpcsSessionState.PasswordError),
            manager.connect(PpcsSessionConnectRequest("PPCS-000999-OTHER", "wrong")),
        )
        // The id is missing from lookcam.camera.ids; "admin1" is a valid password for a different
        // camera, so the refusal depends on the id alone.
        assertEquals(
            PpcsSessionConnectResult.Failure(PpcsSessionState.InvalidId),
            manager.connect(PpcsSessionConnectRequest("PPCS-000777-NOONE", "admin1")),
        )
    }
}
