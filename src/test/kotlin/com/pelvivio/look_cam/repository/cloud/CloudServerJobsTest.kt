/*
 * Runs the cloud, payment, push-token and message network jobs against a local cloud server, with
 * NetworkCloudRepository and the push and message sources wired as the app wires them. setUp
 * writes the server's data for the camera's cloud id plus one message file, starts the server and
 * links ffmpeg for remuxing; tearDown stops the server and deletes its data. Calls take the
 * camera's device id while the server's data is keyed by the converted cloud id, except the
 * message fetch, which uses the cloud id directly. Results are unwrapped with ok(), which fails
 * the test with the whole result text when a call does not succeed.
 */
package com.pelvivio.look_cam.repository.cloud

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.datasource.message.NetworkMessageRemoteDataSource
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporterImpl
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudVideoRemuxer
import com.pelvivio.look_cam.push.NetworkPushRepository
import com.pelvivio.look_cam.ui.cloud.CloudStandIn
import com.pelvivio.stub.server.CameraCloudServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cloud, push and message jobs against the server stand-in, wired as ServiceLocator wires them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudServerJobsTest {
    private lateinit var data: File
    private lateinit var server: CameraCloudServer
    private lateinit var app: Application
    private lateinit var repo: NetworkCloudRepository
    private val deviceId = "TESTCAM-000123-ABCDE"
    /**
     * The device id after PpcsIdConverter.realToVirtual with spaces trimmed; the server's folders
     * are named by it.
     */
    private lateinit var cloudId: String
    private val day = "2024-05-01"
    private val begin = 1714550400L // 2024-05-01 08:00:00 UTC

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        data = Files.createTempDirectory("cloud-data").toFile()
        // trim() strips surrounding whitespace so the id can name a folder.
        cloudId = PpcsIdConverter.realToVirtual(deviceId).trim()
        // Seeds the server's cloud data for this id, with its clips placed at begin.
        CloudStandIn.writeData(data, cloudId, begin)
        File(data, "messages/$cloudId").mkdirs()
        File(data, "messages/$cloudId/7.properties")
            .writeText("uploadtime=2024-05-01 08:00:05\nname=3\nlat=1.5\nlon=2.5\nfiles=http://x/a.jpg\n")
        server = CameraCloudServer(data).start()
        // Needed before FfmpegCliCloudVideoRemuxer can turn downloads into MP4.
        CloudStandIn.linkFfmpeg(app)
        repo = NetworkCloudRepository(
            context = app,
            logger = NoOpLogger,
            networkClient = NetworkClientFactory.create(baseUrl = server.url, debuggable = true, logger = NoOpLogger),
            cloudRegionPrefs = MmkvCloudRegionPrefs(app),
            cloudVideoRemuxer = FfmpegCliCloudVideoRemuxer(app, NoOpLogger),
            cloudDownloadAudioExporter = CloudDownloadAudioExporterImpl(NoOpLogger),
            cloudDownloadAudioMuxer = FfmpegCliCloudDownloadAudioMuxer(context = app, logger = NoOpLogger),
        )
    }

    @After
    fun tearDown() {
        server.stop()
        data.deleteRecursively()
    }

    /**
     * A safe cast followed by ?: error, so any non-success, and a success holding null, fails with
     * the result's text.
     */
    private fun <T> AppResult<T>.ok(): T = (this as? AppResult.Success)?.data ?: error("expected success, got $this")

    @Test
    fun cloudStateTimelineFileListAndRangeDelete() = runBlocking {
        val info = repo.getCloudDeviceInfo(deviceId).ok()
        assertTrue(info.isSupportService)
        // The service is supported but not yet open for this camera.
        assertFalse(info.isOpenService)
        assertEquals(1, repo.getCloudIndex(deviceId).ok().serviceIsTimeout)
        assertEquals(2, repo.loadCloudRuler(deviceId, day).ok().size)
        val page = repo.loadCloudFileList(deviceId, day, 1, 20).ok()
        assertEquals(listOf(1, 2), page.items.map { it.fileId })

        // The range deletes file 2 and leaves file 1, as the next listing checks.
        repo.deleteCloudFiles(deviceId, "2024-05-01 08:05:00", "2024-05-01 08:15:00").ok()
        assertEquals(listOf(1), repo.loadCloudFileList(deviceId, day, 1, 20).ok().items.map { it.fileId })
    }

    @Test
    fun downloadIsRemuxedToMp4() = runBlocking {
        // begin is in seconds and the call takes milliseconds, hence * 1000; the lambdas never
        // cancel and ignore progress.
        val path = repo.downloadCloudVideo(deviceId, 1, "clip", begin * 1000, { false }, { _, _ -> }).ok()
        val mp4 = File(path)
        assertTrue(mp4.length() > 0)
        // In MP4, bytes 4 to 7 hold the type of the first box, which is "ftyp", after its 4-byte
        // size field.
        assertEquals("ftyp", String(mp4.readBytes().copyOfRange(4, 8)))
        // The repository finds the downloaded file again by camera and file id.
        assertEquals(path, repo.getDownloadedCloudVideoPath(deviceId, 1))
    }

    @Test
    fun orderStaysUnpaidUntilTheTestMarksItPaid() = runBlocking {
        val order = repo.createCloudOrder(deviceId, "S1", CloudPayType.PayPal).ok()
        // A new order is unpaid and leaves the service closed.
        assertFalse(repo.queryCloudOrder(deviceId, order.orderId).ok().isPaid)
        assertFalse(repo.getCloudDeviceInfo(deviceId).ok().isOpenService)
        // The server marks the order paid directly, without any real payment.
        server.markOrderPaid(cloudId, order.orderId)
        assertTrue(repo.queryCloudOrder(deviceId, order.orderId).ok().isPaid)
        // The paid order now shows up as one history entry.
        assertEquals(1, repo.loadCloudServiceHistory(deviceId).ok().size)
        // "NOPE" is a plan id the server does not accept, so ordering it gives an Error.
        assertTrue(repo.createCloudOrder(deviceId, "NOPE", CloudPayType.PayPal) is AppResult.Error)
    }

    @Test
    fun pushTokenIsStoredAndMessagesAreFetched() = runBlocking {
        val legacy = NetworkClientFactory.create(baseUrl = server.url + "4gcardv/", debuggable = true, logger = NoOpLogger)
        NetworkPushRepository(
            baseUrl = server.url + "4gcardv/",
            logger = NoOpLogger,
            projectId = 1,
            legacyNetworkClient = legacy,
        ).uploadFcmToken("tok-1", listOf(deviceId)).ok()
        // The server stores the token with the device id as given, not the cloud id.
        assertTrue(File(data, "push/tokens.properties").readText().contains("tok-1=$deviceId"))

        val messages = NetworkMessageRemoteDataSource(
            baseUrl = server.url + "4gcardv/",
            logger = NoOpLogger,
            legacyNetworkClient = legacy,
        ).fetchLatestMessages(cloudId, "").ok()
        assertEquals(listOf(7L), messages.map { it.id })
        assertEquals(listOf("http://x/a.jpg"), messages.single().fileUrls)
    }
}
