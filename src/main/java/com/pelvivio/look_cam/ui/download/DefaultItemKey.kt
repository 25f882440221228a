package com.pelvivio.look_cam.ui.download

/**
 * Default LazyColumn item callback that returns `null` for every item.
 */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(p1: Any?): Any? = null
}
