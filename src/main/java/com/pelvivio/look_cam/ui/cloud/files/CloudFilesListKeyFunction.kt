/*
 * Turns a per-item key lambda into an index lookup over a fixed list.
 */
package com.pelvivio.look_cam.ui.cloud.files

private class CloudFilesListKeyFunction(
    private val key: (CloudFileItemUi) -> Any,
    private val items: List<CloudFileItemUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
