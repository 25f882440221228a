package com.pelvivio.look_cam.ui.download

/** Maps a LazyColumn item index to the key of the item at that index. */
private class ItemKeyAt(
    private val key: (DownloadTaskUi) -> Any,
    private val items: List<DownloadTaskUi>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
