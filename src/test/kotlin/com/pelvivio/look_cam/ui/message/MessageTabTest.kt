/*
 * Seeds a temp folder with three alarm messages for two devices and serves it through the local
 * camera cloud server. The test wires MessageViewModel over the cached message repository, the
 * Room data source and device prefs. settle drains the main looper and polls until a condition
 * holds. The test checks that the selected device shows only its messages, newest first, then
 * switches device and finally reads Room directly. MMKV and MMKVManager are set up in setUp,
 * before any prefs-backed source is built.
 */
package com.pelvivio.look_cam.ui.message

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.media.MmkvMediaOperatePrefs
import com.pelvivio.look_cam.datasource.message.AlarmMessageLocalDataSourceImpl
import com.pelvivio.look_cam.datasource.message.NetworkMessageRemoteDataSource
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsAccessResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.pelvivio.look_cam.repository.message.CachedMessageRepository
import com.pelvivio.look_cam.repository.message.LocalMessageRepository
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import com.pelvivio.stub.server.CameraCloudServer
import com.tencent.mmkv.MMKV
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The messages tab synced from the push server stand-in into Room, wired as ServiceLocator wires it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageTabTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var data: File
    private lateinit var server: CameraCloudServer
    private val front = "PPCS-000111-AAAAA"
    private val back = "PPCS-000222-BBBBB"

    /**
     * Throws if called; the tests depend on nothing asking for a device status check.
     */
    private val unusedAccessChecker = object : PpcsAccessChecker {
        override suspend fun checkAccess(
            virtualDeviceId: String,
            password: String,
            allowWarmSessionReuse: Boolean,
            purpose: PpcsSessionPurpose,
        ): PpcsAccessResult = error("no status check in these tests")
    }

    @Before
    fun setUp() {
        // MMKV is initialized before MMKVManager is reset and initialized again.
        MMKV.initialize(app)
        MMKVManager.resetForTest()
        MMKVManager.initialize(app)
        data = Files.createTempDirectory("msg-data").toFile()
        // Front's message 11 is at 08:00 and message 12 at 09:00 on the same day, so newest first
        // gives 12 and then 11.
        message(front, 11, "2024-05-01 08:00:05", "http://x/front-11.jpg")
        message(front, 12, "2024-05-01 09:00:05", "http://x/front-12.jpg")
        message(back, 21, "2024-05-01 10:00:05", "http://x/back-21.jpg")
        server = CameraCloudServer(data).start()
    }

    @After
    fun tearDown() {
        server.stop()
        data.deleteRecursively()
    }

    private fun message(deviceId: String, id: Int, time: String, file: String) {
        File(data, "messages/$deviceId").mkdirs()
        // Each message is a properties file named by its id under messages/<deviceId>, listing
        // uploadtime, name, lat, lon and files.
        File(data, "messages/$deviceId/$id.properties")
            .writeText("uploadtime=$time\nname=3\nlat=1.5\nlon=2.5\nfiles=$file\n")
    }

    /**
     * Idles the looper before each check, so it tests at least once; it sleeps 10 ms between tries
     * and throws after 10 s.
     */
    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
        error("timed out")
    }

    @Test
    fun messagesAreSyncedIntoRoomAndTheDeviceFilterNarrowsThem() {
        val deviceLocalDataSource = DevicePrefsLocalDataSource(app, NoOpLogger)
        val deviceRepository = CachingDeviceRepository(
            delegate = LocalDeviceRepository(
                localDataSource = deviceLocalDataSource,
                ppcsSdk = null,
                accessChecker = unusedAccessChecker,
                logger = NoOpLogger,
            ),
            logger = NoOpLogger,
        )
        runBlocking {
            // Both devices are added before the view model is built, so its first load sees them.
            deviceRepository.addDevice(front, "Front door", "pw1")
            deviceRepository.addDevice(back, "Back yard", "pw2")
        }
        // The remote source and its network client get the same path-prefixed base URL.
        val pushBaseUrl = server.url + "4gcardv/"
        val room = AlarmMessageLocalDataSourceImpl(app, NoOpLogger)
        val vm = MessageViewModel(
            repository = CachedMessageRepository(
                delegate = LocalMessageRepository(
                    localDataSource = room,
                    deviceLocalDataSource = deviceLocalDataSource,
                    remoteDataSource = NetworkMessageRemoteDataSource(
                        baseUrl = pushBaseUrl,
                        logger = NoOpLogger,
                        legacyNetworkClient = NetworkClientFactory.create(
                            baseUrl = pushBaseUrl,
                            debuggable = true,
                            logger = NoOpLogger,
                        ),
                    ),
                    logger = NoOpLogger,
                ),
            ),
            deviceRepository = deviceRepository,
            operatePrefs = MmkvMediaOperatePrefs(app),
            messageRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
        )
        // Waits until loading has finished and the list is filled.
        settle { !vm.uiState.value.isLoading && vm.uiState.value.messages.isNotEmpty() }
        // The test does not fix which device is selected first, so the expected ids are looked up
        // from the map.
        val firstDevice = vm.uiState.value.selectedDeviceId
        val other = if (firstDevice == front) back else front
        val expected = mapOf(front to listOf(12L, 11L), back to listOf(21L))
        assertEquals(expected.getValue(firstDevice!!), vm.uiState.value.messages.map { it.id })

        vm.selectDevice(other)
        settle { !vm.uiState.value.isLoading && vm.uiState.value.selectedDeviceId == other }
        assertEquals(expected.getValue(other), vm.uiState.value.messages.map { it.id })
        // One distinct deviceId shows the filter dropped the other camera's messages.
        assertEquals(listOf(other), vm.uiState.value.messages.map { it.deviceId }.distinct())

        // Both cameras' messages now stand in Room.
        val stored = runBlocking(Dispatchers.IO) { room.queryLatestMessages(null, 100) }
        assertEquals(setOf(11L, 12L, 21L), stored.map { it.id }.toSet())
    }
}
