/*
 * Builds the photos view model over real files in the app cache root and checks listing, camera
 * filtering, deletion and saving to the system album. Before each test, placeFiles starts MMKV and
 * writes two JPEGs, one text file and one MP4 with fixed modification times. It also saves CAM1 as
 * a device. viewModel() builds a fresh view model and pumps the main looper until the first load
 * ends, so each test starts from a settled list. The album tests call SystemAlbumSaver directly
 * against Robolectric's shadow content resolver.
 */
package com.pelvivio.look_cam.ui.photos

import android.app.Application
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsAccessResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.pelvivio.look_cam.repository.media.CachedMediaRepository
import com.pelvivio.look_cam.repository.media.LocalMediaRepository
import com.pelvivio.look_cam.testing.warmNativeGraphics
import com.pelvivio.look_cam.testing.writeJpeg
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import com.tencent.mmkv.MMKV
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The photos tab over files in LookCam/Photo and LookCam/Video, built as ServiceLocator builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTabTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var photoDir: File
    private lateinit var videoDir: File

    /**
     * Throws if it is ever called; none of these tests expects a device status check.
     */
    private val unusedAccessChecker = object : PpcsAccessChecker {
        override suspend fun checkAccess(
            virtualDeviceId: String,
            password: String,
            allowWarmSessionReuse: Boolean,
            purpose: PpcsSessionPurpose,
        ): PpcsAccessResult = error("no status check in these tests")
    }

    /**
     * Built on first use, which comes in placeFiles after MMKV and MMKVManager are initialised.
     * The same instance serves addDevice there and the view model later, so CAM1 is a saved device
     * when the list loads.
     */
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
        // Runs before file() writes any JPEG, since writeJpeg draws through native graphics.
        warmNativeGraphics()
        MMKV.initialize(app)
        // resetForTest comes before initialize, so initialize runs again in every test under this
        // test's application.
        MMKVManager.resetForTest()
        MMKVManager.initialize(app)
        val root = CacheRootPath.get(app)
        photoDir = File(root, "Photo").apply { mkdirs() }
        videoDir = File(root, "Video").apply { mkdirs() }
        // Modification times set the order: CAM2 at 2000 is newer than CAM1 at 1000. notes.txt
        // sits in the photo folder but is not expected in any list.
        file(photoDir, "CAM1-1700000000001.jpg", modified = 1_000L)
        file(photoDir, "CAM2-1700000000002.jpg", modified = 2_000L)
        file(photoDir, "notes.txt", modified = 3_000L)
        file(videoDir, "CAM1-record-1700000000003.mp4", modified = 3_000L)
        // Only CAM1 is saved as a device; CAM2 exists only in a file name, which the filter test
        // relies on.
        runBlocking { deviceRepository.addDevice("CAM1", "Front door", "") }
    }

    /**
     * Only .jpg names get real JPEG bytes (a grey image); any other file holds its own name as
     * text. setLastModified comes after the write, because writing would reset the time.
     */
    private fun file(dir: File, name: String, modified: Long) =
        File(dir, name).apply { if (name.endsWith(".jpg")) writeJpeg(Color.GRAY) else writeText(name); setLastModified(modified) }

    /**
     * Waits until isLoading is false, so callers read the first loaded list rather than an empty
     * one.
     */
    private fun viewModel() = PhotosViewModel(
        repository = CachedMediaRepository(
            delegate = LocalMediaRepository(localDataSource = LocalMediaDataSource(app, NoOpLogger)),
        ),
        deviceRepository = deviceRepository,
        localMediaRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
    ).also { vm -> settle { !vm.uiState.value.isLoading } }

    /**
     * Idles the main looper so posted work runs, then checks done, and repeats every 10 ms for up
     * to 10 s. If done never turns true it fails with "timed out".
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
    fun listsPhotosNewestFirstAndVideosInVideoMode() {
        val vm = viewModel()
        // CAM2 (modified 2000) comes before CAM1 (1000), and notes.txt is left out.
        assertEquals(listOf("CAM2-1700000000002.jpg", "CAM1-1700000000001.jpg"), vm.uiState.value.items.map { it.name })

        // Video mode lists only the MP4 from the Video folder and marks it as a local recording.
        vm.selectMode(AlbumMode.Video)
        assertEquals(listOf("CAM1-record-1700000000003.mp4"), vm.uiState.value.items.map { it.name })
        assertEquals(PhotoMediaSource.LocalRecording, vm.uiState.value.items.single().source)
    }

    @Test
    fun cameraFilterKeepsThatCamerasFilesAndOffersCamerasFoundOnlyInFileNames() {
        val vm = viewModel()
        val options = vm.uiState.value.deviceOptions
        // CAM1 comes from the device repository; CAM2 is found only in CAM2-1700000000002.jpg and
        // is flagged as such.
        assertEquals(listOf("CAM1", "CAM2"), options.map { it.deviceId })
        assertTrue(options.single { it.deviceId == "CAM2" }.fromLocalMediaOnly)

        // The id is passed with spaces around it; the expected single CAM1 result shows the filter
        // still matches.
        vm.selectDevice(" CAM1 ")
        assertEquals(listOf("CAM1-1700000000001.jpg"), vm.uiState.value.items.map { it.name })
        // null clears the filter, so both photos come back.
        vm.selectDevice(null)
        assertEquals(2, vm.uiState.value.items.size)
    }

    @Test
    fun deletingTheSelectedPhotoRemovesTheFileAndTheItem() {
        val vm = viewModel()
        val target = vm.uiState.value.items.first { it.name.startsWith("CAM2") }
        // Puts the view model in edit mode with this one item selected.
        vm.startSelection(target)
        assertEquals(1, vm.uiState.value.selectedCount)

        vm.deleteSelected()
        // Deletion runs asynchronously; leaving edit mode marks it finished before the file and
        // list are checked.
        settle { !vm.uiState.value.isEditMode }
        assertFalse(File(target.path).exists())
        assertEquals(listOf("CAM1-1700000000001.jpg"), vm.uiState.value.items.map { it.name })
    }

    @Test
    fun savingAPhotoWritesItIntoTheCameraAlbum() {
        val source = File(photoDir, "CAM1-1700000000001.jpg")
        // The shadow resolver numbers inserted rows from 1; catch what is written to the first one.
        val written = java.io.ByteArrayOutputStream()
        val firstRow = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).buildUpon().appendPath("1").build()
        // Whatever the saver writes into row 1 lands in written, which is compared with the source
        // bytes below.
        shadowOf(app.contentResolver).registerOutputStream(firstRow, written)
        // An image MIME type with isVideo = false targets the images collection under DCIM/Camera,
        // as the asserts check.
        val result = SystemAlbumSaver.saveToAlbum(app, source, "image/jpeg", isVideo = false)

        assertTrue(result.toString(), result is SystemAlbumSaver.SaveToAlbumResult.Success)
        // Exactly one row must have been inserted.
        val inserted = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("DCIM/Camera", inserted.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(source.name, inserted.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The whole source file must be copied byte for byte.
        assertArrayEquals(source.readBytes(), written.toByteArray())
    }

    @Test
    fun savingAMissingFileFails() {
        // gone.jpg is never created, so the save must return Failure instead of throwing.
        val result = SystemAlbumSaver.saveToAlbum(app, File(photoDir, "gone.jpg"), "image/jpeg", isVideo = false)
        assertTrue(result is SystemAlbumSaver.SaveToAlbumResult.Failure)
    }
}
