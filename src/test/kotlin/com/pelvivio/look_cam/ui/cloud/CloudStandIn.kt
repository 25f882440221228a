/*
 * Sets up a working cloud backend for tests. It fills a temporary folder with one camera's info, a
 * price list and two short H.264 clips made by the ffmpeg tool, starts CameraCloudServer on that
 * folder and points a NetworkCloudRepository at the server's URL. The constructor does all of this
 * in order, so the repository can be used as soon as the object exists, and stop() undoes it.
 */
package com.pelvivio.look_cam.ui.cloud

import android.app.Application
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporterImpl
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.FfmpegCliCloudVideoRemuxer
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.stub.server.CameraCloudServer
import java.io.File
import java.nio.file.Files

/**
 * The server stand-in on a free port over a temp data folder with two 3-second H.264 clips on
 * 2024-05-01, and the cloud repository built as ServiceLocator builds it.
 */
class CloudStandIn(val app: Application) {
    val deviceId = "TESTCAM-000123-ABCDE"
    val cloudId: String = PpcsIdConverter.realToVirtual(deviceId).trim()
    val day = "2024-05-01"
    val begin = 1714550400L // 2024-05-01 08:00:00 UTC
    val data: File = Files.createTempDirectory("cloud-data").toFile()
    val server: CameraCloudServer
    val repo: NetworkCloudRepository

    init {
        writeData(data, cloudId, begin)
        // The data is written before the server starts on the folder. The server must be started
        // before the repository is built, because its network client takes server.url.
        server = CameraCloudServer(data).start()
        linkFfmpeg(app)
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

    companion object {
        /** Two 3-second H.264 clips at 10 fps 10 minutes apart from [begin], cloud support on, one price. */
        fun writeData(data: File, cloudId: String, begin: Long) {
            val clips = File(data, "devices/$cloudId/clips").apply { mkdirs() }
            File(data, "devices/$cloudId/info.properties").writeText("support=1\nupload=1\n")
            File(data, "prices.properties").writeText("S1=1,7,1,2.99\n")
            for ((index, start) in listOf(begin, begin + 600).withIndex()) {
                // Each file name carries the clip number and the start and end epoch seconds. The
                // first clip is 1_1714550400_1714550403.h264 and the second, 600 s later, is
                // 2_1714551000_1714551003.h264.
                val out = File(clips, "${index + 1}_${start}_${start + 3}.h264")
                // The second clip turns red at its middle, so a picture tells where playback is.
                val red = if (index == 1) ",drawbox=c=red:t=fill:enable='gte(t,1.5)'" else ""
                val p = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10$red",
                    "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "h264", out.absolutePath)
                    .redirectErrorStream(true).start()
                // The output is drained before waitFor so a full pipe cannot stall ffmpeg. check
                // then throws IllegalStateException on a non-zero exit, which stops the setup.
                p.inputStream.readBytes()
                check(p.waitFor() == 0)
            }
        }

        /** The remuxer runs libffmpeg.so/libffprobe.so from nativeLibraryDir: link Debian's there. */
        fun linkFfmpeg(app: Application) {
            val libDir = File(app.applicationInfo.nativeLibraryDir ?: File(app.filesDir, "lib").path).apply { mkdirs() }
            // A null nativeLibraryDir falls back to filesDir/lib. The path is written back so that
            // code reading applicationInfo.nativeLibraryDir finds the links.
            app.applicationInfo.nativeLibraryDir = libDir.absolutePath
            for ((name, target) in listOf("libffmpeg.so" to "/usr/bin/ffmpeg", "libffprobe.so" to "/usr/bin/ffprobe")) {
                val link = File(libDir, name)
                // Existing links are kept, so a second CloudStandIn in the same app does not fail
                // with FileAlreadyExistsException.
                if (!link.exists()) Files.createSymbolicLink(link.toPath(), File(target).toPath())
            }
        }
    }

    fun info(): String = File(data, "devices/$cloudId/info.properties").readText()

    fun stop() {
        server.stop()
        data.deleteRecursively()
    }
}
