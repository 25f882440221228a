/*
 * Turns a per-row content-type function into a lookup by list index.
 */
package com.pelvivio.look_cam.ui.more.logs

private class ItemContentTypeByIndex(
    private val contentType: (LogFileRowUi) -> Any?,
    private val items: List<LogFileRowUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
