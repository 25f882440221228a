package com.pelvivio.look_cam.ui.videos

/** Maps a list index to the lazy-list key of the video at that position. */
class SdVideoItemKey(
    private val key: (VideoItemUi) -> Any,
    private val items: List<VideoItemUi>,
) : (Int) -> Any {
    /**
     * Index must lie within items; keys must be unique, as lazy lists require.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
