/*
 * Checks the cached device-file repository, built from three PPCS remote data sources over one
 * session manager, against the camera whose SD card is a temporary folder. The tests list pages of
 * SD files, download a file into the app cache with progress reports, delete a file on the camera,
 * and resume a canceled download from its partial file. Every call passes the camera id and
 * password, and results come back as AppResult, which the tests unwrap with a cast.
 */
package com.pelvivio.look_cam.ppcs.media

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfFileDeleteRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfFileDownloadRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.PpcsTfVideoListRemoteDataSource
import com.pelvivio.look_cam.repository.devfile.CachedDeviceFileRepository
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.devfile.PpcsDeviceFileRepository
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The device-file repository built as ServiceLocator builds it, against the stand-in camera's SD card. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // App is not built yet
class DeviceFileRepositoryTest {
    /**
     * Paired with password "pw2" in repository(); any other password makes the listing fail.
     */
    private val id = "PPCS-000432-FILES"

    @get:Rule val sd = TemporaryFolder()

    private fun repository(): DeviceFileRepository {
        // StandInCameraSetup points the camera at this test's folder, so files created with
        // sd.newFile are what the camera lists.
        val manager = StandInCameraSetup(sd.root, "$id=pw2").manager
        // CachedDeviceFileRepository wraps the PPCS repository, so repeated loads may come from
        // its cache; refreshTfVideoList is what the test calls after a delete.
        return CachedDeviceFileRepository(
            delegate = PpcsDeviceFileRepository(
                context = ApplicationProvider.getApplicationContext(),
                tfVideoListRemoteDataSource = PpcsTfVideoListRemoteDataSource(logger = NoOpLogger, sessionManager = manager),
                tfFileDownloadRemoteDataSource = PpcsTfFileDownloadRemoteDataSource(logger = NoOpLogger, sessionManager = manager),
                tfFileDeleteRemoteDataSource = PpcsTfFileDeleteRemoteDataSource(logger = NoOpLogger, sessionManager = manager),
            ),
        )
    }

    @Test
    fun sdListPagesDownloadsAndDeletesOnTheCamera() = runBlocking {
        // A seeded generator gives the same 100000 bytes on every run, and random bytes make a
        // mismatched byte range show up in assertArrayEquals.
        val content = Random(7).nextBytes(100_000)
        sd.newFile("20240101_080000.mp4").writeBytes(content)
        sd.newFile("20240101_090000.mp4").writeBytes(ByteArray(10))
        sd.newFile("20240102_070000.mp4").writeBytes(ByteArray(20))
        val repo = repository()

        // With three files and count = 2, page 1 holds the first two names and page 2 holds the
        // rest.
        val page1 = (repo.loadTfVideoList(id, "pw2", page = 1, count = 2) as AppResult.Success).data
        assertEquals(3, page1.allCount)
        assertEquals(listOf("20240101_080000.mp4", "20240101_090000.mp4"), page1.items.map { it.name })
        val page2 = (repo.loadTfVideoList(id, "pw2", page = 2, count = 2) as AppResult.Success).data
        assertEquals(listOf("20240102_070000.mp4"), page2.items.map { it.name })

        val first = page1.items.first()
        var progress = 0L
        // onProgress keeps only the latest byte count, so after success it must equal the whole
        // file size.
        val saved = repo.downloadTfVideo(id, "pw2", first.patch, first.name, first.sizeBytes, onProgress = { done, _ -> progress = done })
        val path = (saved as AppResult.Success).data
        assertArrayEquals(content, File(path).readBytes())
        assertEquals(100_000L, progress)
        // The repository finds the saved file again from the id, name and size alone.
        assertEquals(path, repo.getDownloadedTfVideoPath(id, first.name, first.sizeBytes))

        assertEquals(AppResult.Success(Unit), repo.deleteTfFiles(id, "pw2", listOf(page2.items.single().patch)))
        assertFalse(File(sd.root, "20240102_070000.mp4").exists())
        // A refresh is used instead of a load, so the count reflects the camera after the delete
        // (3 - 1 = 2) and not an earlier cached page.
        val after = (repo.refreshTfVideoList(id, "pw2", page = 1, count = 10) as AppResult.Success).data
        assertEquals(2, after.allCount)
    }

    @Test
    fun canceledDownloadKeepsItsPartAndTheNextOneResumes() = runBlocking {
        // 300000 bytes, so the first progress report arrives before the whole file has been sent.
        val content = Random(3).nextBytes(300_000)
        sd.newFile("20240103_100000.mp4").writeBytes(content)
        val repo = repository()
        var received = 0L
        val canceled = repo.downloadTfVideo(
            id, "pw2", "/sd/20240103_100000.mp4", "20240103_100000.mp4", content.size.toLong(),
            isCanceled = { received > 0L }, onProgress = { done, _ -> received = done },
        )
        assertTrue(canceled is AppResult.Error)
        // The unfinished download stays in the cache's Video folder as "<id>-<name>.temp".
        val partial = File(CacheRootPath.get(ApplicationProvider.getApplicationContext()), "Video/$id-20240103_100000.mp4.temp")
        // Neither empty nor complete: some bytes were kept and the cancel cut the transfer short.
        assertTrue(partial.length() in 1 until content.size)

        val resumedFrom = partial.length()
        var firstProgress = -1L
        val saved = repo.downloadTfVideo(
            id, "pw2", "/sd/20240103_100000.mp4", "20240103_100000.mp4", content.size.toLong(),
            onProgress = { done, _ -> if (firstProgress < 0) firstProgress = done },
        )
        assertArrayEquals(content, File((saved as AppResult.Success).data).readBytes())
        // The first report already exceeds the partial length, so the transfer continued from the
        // saved bytes instead of restarting at zero.
        assertTrue(firstProgress > resumedFrom)
        // Once the full file is saved, the .temp file is gone.
        assertFalse(partial.exists())
    }

    @Test
    fun wrongPasswordListsNothing() = runBlocking {
        // A wrong password yields an Error result and not an empty page.
        assertTrue(repository().loadTfVideoList(id, "nope", page = 1, count = 10) is AppResult.Error)
    }
}
