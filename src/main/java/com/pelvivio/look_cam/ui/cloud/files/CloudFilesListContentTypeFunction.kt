/*
 * Adapts a per-item content-type lambda to an index lookup over a fixed list.
 */
package com.pelvivio.look_cam.ui.cloud.files

private class CloudFilesListContentTypeFunction(
    private val contentType: (CloudFileItemUi) -> Any?,
    private val items: List<CloudFileItemUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
