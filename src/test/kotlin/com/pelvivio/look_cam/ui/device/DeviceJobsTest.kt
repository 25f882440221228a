/*
 * Runs the device list, the preview-entry guard, the row menu actions, the LAN search and manual
 * add through the real view models, wired to a repository chain built as the app builds its own.
 * linkedRepository puts together an SDK, a shared session manager, one access checker and a
 * caching repository over preference storage. Each test first saves cameras through that
 * repository and only then builds a view model on it. The view models work asynchronously, so
 * idleUntil drives the main looper until a predicate on the UI state holds. Statuses such as
 * Online and PasswordError follow from whether each saved password matches the one paired with its
 * id in the system property.
 */
package com.pelvivio.look_cam.ui.device

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import com.pelvivio.look_cam.ppcs.PpcsSdkCompatAdapter
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.PpcsSessionAccessChecker
import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchClient
import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchDataSource
import com.pelvivio.look_cam.ppcs.session.DefaultPpcsDeviceIdMapper
import com.pelvivio.look_cam.ppcs.session.PpcsAutoTimeSyncPostLoginAction
import com.pelvivio.look_cam.ppcs.session.PpcsCommandExecutorImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSdkConnector
import com.pelvivio.look_cam.ppcs.session.PpcsSessionCmdBusFactoryImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManagerImpl
import com.pelvivio.look_cam.ppcs.session.PpcsWorkModeResolverImpl
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.pelvivio.look_cam.repository.device.PpcsLanSearchRepository
import com.pelvivio.look_cam.ui.device.add.AddDeviceLanViewModel
import com.pelvivio.look_cam.ui.device.add.AddDeviceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Device jobs through the view models as ServiceLocator builds them, over the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // App is not built yet
class DeviceJobsTest {
    /**
     * Robolectric's application context; the preference data source and the work mode resolver are
     * both bound to it.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * good is saved with its paired password and other usually with a mismatching one, so one list
     * can show both Online and PasswordError rows.
     */
    private val good = "PPCS-000123-TESTA"
    private val other = "PPCS-000999-OTHER"

    /**
     * A LAN search that emits nothing and has nothing to stop, so DeviceViewModel gets no
     * discovered cameras.
     */
    private val noLan = object : LanSearchRepository {
        override fun search(): Flow<List<String>> = emptyFlow()
        override fun stop() = Unit
    }

    /**
     * Assigned inside linkedRepository while the compat adapter is built, so linkedRepository must
     * run before any read; otherwise lateinit throws. The LAN test reuses it so discovery goes
     * through the same adapter as the repository.
     */
    private lateinit var ppcsSdk: PpcsBootstrapSdk

    /** ServiceLocator's chain: CachingDeviceRepository(LocalDeviceRepository(PpcsSdkCompatAdapter, PpcsSessionAccessChecker)). */
    private fun linkedRepository(): Pair<DeviceRepository, PpcsSessionManagerImpl> {
        // The returned repository is dropped. The call has to come before
        // DevicePrefsLocalDataSource is built below, so that storage is initialised afresh first.
        deviceRepositoryForTest(app) // resets MMKV as the other device tests do
        // Pairs each id with a password: the tests expect good to connect with admin1 and other
        // only with x. It is a JVM-wide property, so it stays set for later tests in the same
        // process.
        System.setProperty("lookcam.camera.ids", "$good=admin1,$other=x")
        // The projectId of 1 matches the one given to the session manager below.
        val sdk = PpcsSdkImpl(logger = NoOpLogger, projectId = 1)
        val executor = PpcsCommandExecutorImpl(NoOpLogger)
        // The manager is returned alongside the repository, so DeviceViewModel runs over the same
        // manager the access checker uses for status checks.
        val manager = PpcsSessionManagerImpl(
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
        // A single checker serves both the compat adapter and LocalDeviceRepository.
        val checker = PpcsSessionAccessChecker(manager, NoOpLogger)
        // Tests read back through this caching layer, so loadDevices reflects every add, update
        // and delete made through it.
        val repository = CachingDeviceRepository(
            delegate = LocalDeviceRepository(
                localDataSource = DevicePrefsLocalDataSource(app, NoOpLogger),
                ppcsSdk = PpcsSdkCompatAdapter(delegate = sdk, accessChecker = checker).also { ppcsSdk = it },
                accessChecker = checker,
                logger = NoOpLogger,
            ),
            logger = NoOpLogger,
        )
        // Returned as a pair because DeviceViewModel also needs the manager; the LAN test takes
        // only the first element.
        return repository to manager
    }

    @Test
    fun deviceListShowsEachSavedCameraWithItsStatus() {
        val (repository, manager) = linkedRepository()
        runBlocking {
            // Door gets its paired password and Yard gets "wrong", so each row should settle to a
            // different status.
            repository.addDevice(good, "Door", "admin1")
            repository.addDevice(other, "Yard", "wrong")
        }
        val model = DeviceViewModel(repository, noLan, manager)
        // Waits up to 15 s because statuses come from real session attempts. The predicate needs
        // both rows present and neither still Offline nor Connecting, meaning both checks have
        // finished.
        idleUntil(15_000) {
            val rows = model.uiState.value.devices
            rows.size == 2 && rows.none { it.status == DeviceStatus.Offline || it.status == DeviceStatus.Connecting }
        }
        val rows = model.uiState.value.devices.associateBy { it.deviceId }
        assertEquals(DeviceStatus.Online, rows.getValue(good).status)
        assertEquals(DeviceStatus.PasswordError, rows.getValue(other).status)
    }

    @Test
    fun aSecondTapWhileTheEntryIsInFlightIsRefusedUntilItFinishes() {
        val (repository, manager) = linkedRepository()
        runBlocking { repository.addDevice(good, "Door", "admin1") }
        val model = DeviceViewModel(repository, noLan, manager)
        // Waits for the single row and for the guard to be clear; before that, a begin call could
        // be refused for another reason.
        idleUntil(15_000) { model.uiState.value.run { devices.size == 1 && !isPreviewEntryBlocked } }

        // true means the entry was claimed. The second call is refused while it is held, and
        // finishPreviewEntry releases it, so the third call succeeds.
        assertTrue(model.beginPreviewEntry(good))
        assertFalse(model.beginPreviewEntry(good)) // a second preview must not open
        model.finishPreviewEntry(good)
        assertTrue(model.beginPreviewEntry(good))
    }

    @Test
    fun rowMenuOpensEditReconnectsDeletesAndDeletesAll() {
        val (repository, manager) = linkedRepository()
        runBlocking {
            repository.addDevice(good, "Door", "admin1")
            repository.addDevice(other, "Yard", "wrong")
        }
        val model = DeviceViewModel(repository, noLan, manager)
        val events = mutableListOf<UiEvent>()
        // Unconfined runs the collector in the emitting thread, so events are appended as they are
        // sent. The list is locked because the test thread reads it inside idleUntil.
        val collector = CoroutineScope(Dispatchers.Unconfined)
        collector.launch { model.uiEvent.collect { synchronized(events) { events += it } } }
        // Returns null once the id has no row, so it also works after a delete.
        fun status(id: String) = model.uiState.value.devices.firstOrNull { it.deviceId == id }?.status
        // Yard's check fails first with its saved password "wrong".
        idleUntil(15_000) { status(other) == DeviceStatus.PasswordError }

        // This is expected to emit OpenDeviceDetail(other), which is asserted below. No detail
        // page runs here, so the next line changes the password directly.
        model.onSettingsClick(other) // "edit" opens the detail page, where the password is fixed
        // "x" is the password paired with other, so the reconnect below should reach Online.
        runBlocking { repository.updateDevice(other, "Yard", "x") }
        model.reconnectDevice(other)
        idleUntil(15_000) { status(other) == DeviceStatus.Online }
        // A Toast is expected after the reconnect; this wait uses the default 5 s timeout.
        idleUntil { synchronized(events) { events.any { it is UiEvent.Toast } } }
        assertTrue(UiEvent.OpenDeviceDetail(other) in events)

        // After the delete, only other remains, both in the UI state and in what the repository
        // loads.
        model.deleteDevice(good)
        idleUntil { model.uiState.value.devices.map { it.deviceId } == listOf(other) }
        assertEquals(listOf(other), (runBlocking { repository.loadDevices() } as AppResult.Success).data.map { it.deviceId })
        // deleteAllDevices has to empty the UI list and storage alike.
        model.deleteAllDevices()
        idleUntil { model.uiState.value.devices.isEmpty() }
        assertTrue((runBlocking { repository.loadDevices() } as AppResult.Success).data.isEmpty())
        // Cancelled so the collector does not outlive the test.
        collector.cancel()
    }

    @Test
    fun lanSearchListsTheCamerasOnTheLanAndAddsOne() {
        // Only the repository is used, but the call also assigns ppcsSdk, which discovery needs
        // below.
        val repository = linkedRepository().first
        // Only other is saved, so the scan should report one new camera and one already known.
        runBlocking { repository.addDevice(other, "Yard", "x") }
        val lan = PpcsLanSearchRepository(PpcsLanSearchClient(PpcsLanSearchDataSource(app, ppcsSdk, NoOpLogger)))
        val model = AddDeviceLanViewModel(lan, repository)
        model.refresh()
        // Waits for the scan to finish with both ids listed. The expected order puts unsaved
        // cameras before saved ones.
        idleUntil(15_000) { !model.uiState.value.isRefreshing && model.uiState.value.items.size == 2 }
        // Not yet added first, already saved last.
        assertEquals(listOf(good to false, other to true), model.uiState.value.items.map { it.deviceId to it.isAdded })

        // Adding good should flip its isAdded, which leaves every item marked as added.
        model.addDevice(good)
        idleUntil { model.uiState.value.items.all { it.isAdded } }
        val saved = (runBlocking { repository.loadDevices() } as AppResult.Success).data.map { it.deviceId }
        // Compared as sets because the order of the saved list is not part of the check.
        assertEquals(setOf(good, other), saved.toSet())
        // Ends the scan so the search stops running after the test.
        model.stopScanning("test")
    }

    @Test
    fun addDeviceSavesTheCameraAndRejectsAnEmptyId() {
        // The repository without the camera link; its access checker throws if called, so this
        // test depends on no status check being made.
        val repository = deviceRepositoryForTest(app)
        val model = AddDeviceViewModel(repository)
        // Submitting while the id is still empty sets deviceIdError.
        model.submit()
        assertNotNull(model.uiState.value.deviceIdError)

        // The id has spaces on both sides; the saved list holds good alone, so submit trims it
        // before saving.
        model.onDeviceIdChanged(" $good ")
        model.onPasswordChanged("admin1")
        model.submit()
        // finish turns true once the save has completed.
        idleUntil { model.uiState.value.finish }
        val saved = runBlocking { repository.loadDevices() } as AppResult.Success
        assertEquals(listOf(good), saved.data.map { it.deviceId })
    }
}
