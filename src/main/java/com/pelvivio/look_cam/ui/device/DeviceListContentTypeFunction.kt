/*
 * Turns a list index into a content type by applying contentType to the row at that index.
 */
package com.pelvivio.look_cam.ui.device

class DeviceListContentTypeFunction(
    private val contentType: (DeviceRowUi) -> Any?,
    private val items: List<DeviceRowUi>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
