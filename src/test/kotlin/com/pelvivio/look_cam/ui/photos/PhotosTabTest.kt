package com.pelvivio.look_cam.ui.photos

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsAccessResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.tencent.mmkv.MMKV
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The photos tab over files in LookCam/Photo and LookCam/Video, built as ServiceLocator builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotosTabTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var photoDir: File
    private lateinit var videoDir: File

    private val unusedAccessChecker = object : PpcsAccessChecker {
        override suspend fun checkAccess(
            virtualDeviceId: String,
            password: String,
            allowWarmSessionReuse: Boolean,
            purpose: PpcsSessionPurpose,
        ): PpcsAccessResult = error("no status check in these tests")
    }

    private val deviceRepository by lazy {
        CachingDeviceRepository(
            delegate = LocalDeviceRepository(
                localDataSource = DevicePrefsLocalDataSource(app, NoOpLogger),
                ppcsSdk = null,
                accessChecker = unusedAccessChecker,
                logger = NoOpLogger,
            ),
            logger = NoOpLogger,
        )
    }

    @Before
    fun placeFiles() {
        MMKV.initialize(app)
        MMKVManager.resetForTest()
        MMKVManager.initialize(app)
        val root = CacheRootPath.get(app)
        photoDir = File(root, "Photo").apply { mkdirs() }
        videoDir = File(root, "Video").apply { mkdirs() }
        file(photoDir, "CAM1-1700000000001.jpg", modified = 1_000L)
        file(photoDir, "CAM2-1700000000002.jpg", modified = 2_000L)
        file(photoDir, "notes.txt", modified = 3_000L)
        file(videoDir, "CAM1-record-1700000000003.mp4", modified = 3_000L)
    }

    private fun file(dir: File, name: String, modified: Long) =
        File(dir, name).apply { writeText(name); setLastModified(modified) }

    @Test
    fun savingAMissingFileFails() {
        val result = SystemAlbumSaver.saveToAlbum(app, File(photoDir, "gone.jpg"), "image/jpeg", isVideo = false)
        assertTrue(result is SystemAlbumSaver.SaveToAlbumResult.Failure)
    }
}
