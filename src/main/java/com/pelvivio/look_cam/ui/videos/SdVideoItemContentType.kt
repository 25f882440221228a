package com.pelvivio.look_cam.ui.videos

/** Maps a list index to the lazy-list content type of the video at that position. */
class SdVideoItemContentType(
    private val contentType: (VideoItemUi) -> Any?,
    private val items: List<VideoItemUi>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
