/*
 * Checks LocalMediaPreviewViewModel and its pager adapter over a two-item session built from photo
 * rows. The first test works on state alone: two view models share one SavedStateHandle, which
 * shows that a removal is saved and read back in place of the seed session. The second test shows
 * real files in a ViewPager2 and swipes to the second page. It then deletes that file through the
 * media repository, removes it from the view model and waits until the adapter holds only the
 * first item.
 */
package com.pelvivio.look_cam.ui.media.preview

import android.app.Application
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.media.LocalMediaDataSource
import com.pelvivio.look_cam.repository.media.CachedMediaRepository
import com.pelvivio.look_cam.repository.media.LocalMediaRepository
import com.pelvivio.look_cam.testing.warmNativeGraphics
import com.pelvivio.look_cam.testing.writeJpeg
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The preview session over two local files: deleting one leaves the other, also after recreation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalMediaPreviewTest {
    /**
     * The subtitle prefix carries spaces; the restored session expects it trimmed to "Front door".
     */
    private val session = MediaPreviewSession.fromPhotos(
        listOf(PhotoItemUi(path = "/x/Photo/a.jpg", name = "a.jpg"), PhotoItemUi(path = "/x/Video/b.mp4", name = "b.mp4")),
        subtitlePrefixText = " Front door ",
    )

    @Test
    fun deletingOneFileKeepsTheOtherInTheRestoredSession() {
        val handle = SavedStateHandle()
        val vm = LocalMediaPreviewViewModel(handle, session)
        // Kinds follow list order: a.jpg is an Image and b.mp4 is a Video.
        assertEquals(listOf(PreviewMediaKind.Image, PreviewMediaKind.Video), vm.uiState.value.session!!.items.map { it.kind })

        // The padded path still removes a.jpg, so removeLocalPath matches the path after trimming.
        vm.removeLocalPath(" /x/Photo/a.jpg ")
        assertEquals(listOf("b.mp4"), vm.uiState.value.session!!.items.map { it.name })

        // A view model recreated from the same saved state sees the shortened session, not the seed.
        val restored = LocalMediaPreviewViewModel(handle, session).uiState.value.session!!
        assertEquals(listOf("/x/Video/b.mp4"), restored.items.map { it.localPath })
        assertEquals("Front door", restored.subtitlePrefixText)
    }

    @Test
    fun swipingToTheSecondFileAndDeletingItLeavesTheFirst() {
        warmNativeGraphics()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val root = CacheRootPath.get(app)
        val photo = File(root, "Photo/a.jpg").writeJpeg(Color.GRAY)
        // The video file holds only "b"; it just has to exist so the delete can remove it.
        val video = File(root, "Video/b.mp4").apply { parentFile!!.mkdirs(); writeText("b") }
        val vm = LocalMediaPreviewViewModel(
            SavedStateHandle(),
            MediaPreviewSession.fromPhotos(
                listOf(PhotoItemUi(path = photo.path, name = photo.name), PhotoItemUi(path = video.path, name = video.name)),
                subtitlePrefixText = "",
            ),
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val adapter = LocalMediaPreviewPagerAdapter(onClick = {}, onLongClick = {})
        val pager = ViewPager2(activity).apply { this.adapter = adapter }
        activity.setContentView(pager, ViewGroup.LayoutParams(400, 800))
        adapter.submitList(vm.uiState.value.session!!.items)
        // Raw 400 and 800 are measure specs with mode UNSPECIFIED, and layout then fixes the
        // bounds so the pages exist before the drag.
        pager.measure(400, 800)
        pager.layout(0, 0, 400, 800)
        shadowOf(Looper.getMainLooper()).idle()

        pager.beginFakeDrag()
        // Drags the content 300 px left, three quarters of the 400-px page, which the test expects
        // to settle on the second page.
        pager.fakeDragBy(-300f)
        pager.endFakeDrag()
        shadowOf(Looper.getMainLooper()).idle()
        val current = adapter.currentList[pager.currentItem]
        assertEquals("b.mp4", current.name)

        // Deleting goes through the media repository as ServiceLocator builds it, then the view model.
        val repository = CachedMediaRepository(LocalMediaRepository(LocalMediaDataSource(app, NoOpLogger)))
        // The file is removed on disk first; only then is the view model told to drop its path.
        assertTrue(runBlocking { repository.deleteLocalMedia(current.localPath!!) } is AppResult.Success)
        vm.removeLocalPath(current.localPath!!)
        adapter.submitList(vm.uiState.value.session!!.items)
        // ListAdapter diffs off the main thread; wait until the shorter list is applied.
        val deadline = System.currentTimeMillis() + 5_000
        while (adapter.itemCount != 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(video.exists())
        assertEquals(listOf("a.jpg"), adapter.currentList.map { it.name })
    }
}
