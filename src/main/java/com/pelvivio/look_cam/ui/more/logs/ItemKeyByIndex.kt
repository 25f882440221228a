package com.pelvivio.look_cam.ui.more.logs

/**
 * Maps an item index to the key of the log row at that index.
 */
private class ItemKeyByIndex(
    private val key: (LogFileRowUi) -> Any?,
    private val items: List<LogFileRowUi>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size; otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
