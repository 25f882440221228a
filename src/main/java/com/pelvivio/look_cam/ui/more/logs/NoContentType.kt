/*
 * Gives every item a null content type, whatever the item is.
 */
package com.pelvivio.look_cam.ui.more.logs

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
