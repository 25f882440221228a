package com.pelvivio.look_cam.ui.media.preview

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The preview session over two local files: deleting one leaves the other, also after recreation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalMediaPreviewTest {
    private val session = MediaPreviewSession.fromPhotos(
        listOf(PhotoItemUi(path = "/x/Photo/a.jpg", name = "a.jpg"), PhotoItemUi(path = "/x/Video/b.mp4", name = "b.mp4")),
        subtitlePrefixText = " Front door ",
    )

    @Test
    fun deletingOneFileKeepsTheOtherInTheRestoredSession() {
        val handle = SavedStateHandle()
        val vm = LocalMediaPreviewViewModel(handle, session)
        assertEquals(listOf(PreviewMediaKind.Image, PreviewMediaKind.Video), vm.uiState.value.session!!.items.map { it.kind })

        vm.removeLocalPath(" /x/Photo/a.jpg ")
        assertEquals(listOf("b.mp4"), vm.uiState.value.session!!.items.map { it.name })

        // A view model recreated from the same saved state sees the shortened session, not the seed.
        val restored = LocalMediaPreviewViewModel(handle, session).uiState.value.session!!
        assertEquals(listOf("/x/Video/b.mp4"), restored.items.map { it.localPath })
        assertEquals("Front door", restored.subtitlePrefixText)
    }
}
