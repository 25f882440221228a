/*
 * Key function that returns null for every item, so no key is given.
 */
package com.pelvivio.look_cam.ui.device

object DeviceListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
