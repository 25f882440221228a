/*
 * Checks the media chain: CachedMediaRepository over LocalMediaRepository lists the images in the
 * Photo folder under CacheRootPath and keeps that list for a time-limited period. Deleting is
 * limited to files under that root, and a delete drops the cached list. Time comes from nowMs
 * through nowProvider, so the tests move the clock by hand instead of waiting.
 */
package com.pelvivio.look_cam.repository.media

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The local photo list as ServiceLocator joins it: TTL cache over the folder listing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalMediaRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A mutable clock read by the cache. Tests add to it to age the cached list.
     */
    private var nowMs = 1_000_000L
    private val repository = CachedMediaRepository(
        delegate = LocalMediaRepository(localDataSource = LocalMediaDataSource(app, NoOpLogger)),
        nowProvider = { nowMs },
    )
    /**
     * The folder the local data source lists, created up front so the tests can write into it.
     */
    private val photoDir = File(CacheRootPath.get(app), "Photo").apply { mkdirs() }

    /**
     * Names are sorted so that the listing order does not affect the assertions.
     */
    private fun photoNames(): List<String> = runBlocking {
        (repository.loadLocalPhotos() as AppResult.Success).data.map { it.name }.sorted()
    }

    @Test
    fun photosAreListedAndCachedUntilTheirTtlEnds() {
        File(photoDir, "a.jpg").writeText("x")
        // A non-image file, which the listing leaves out.
        File(photoDir, "notes.txt").writeText("x")
        assertEquals(listOf("a.jpg"), photoNames())

        File(photoDir, "b.png").writeText("x")
        // At one minute, b.png is still missing because the cached list is served. At eleven
        // minutes it appears, so the cached list expires somewhere after one minute and no later
        // than eleven.
        nowMs += 60_000L
        assertEquals(listOf("a.jpg"), photoNames())
        nowMs += 10 * 60_000L
        assertEquals(listOf("a.jpg", "b.png"), photoNames())
    }

    @Test
    fun deleteRemovesFilesUnderTheRootOnlyAndDropsTheCachedList() = runBlocking {
        val inside = File(photoDir, "c.jpg").apply { writeText("x") }
        // A file in cacheDir outside the media root, which delete must refuse and leave on disk.
        val outside = File(app.cacheDir, "d.jpg").apply { writeText("x") }
        // This load fills the cache, so the empty list seen after the delete shows that the cache
        // was dropped.
        assertEquals(listOf("c.jpg"), photoNames())

        assertTrue(repository.deleteLocalMedia(outside.absolutePath) is AppResult.Error)
        assertTrue(outside.exists())
        assertTrue(repository.deleteLocalMedia(inside.absolutePath) is AppResult.Success)
        assertEquals(emptyList<String>(), photoNames())
    }
}
