/*
 * Turns a per-task content type function into an index-based lookup over items.
 */
package com.pelvivio.look_cam.ui.download

private class ItemContentTypeAt(
    private val contentType: (DownloadTaskUi) -> Any?,
    private val items: List<DownloadTaskUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
