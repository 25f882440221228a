/*
 * Turns a list index into a key by applying key to the row at that index.
 */
package com.pelvivio.look_cam.ui.device

class DeviceListKeyFunction(
    private val key: (DeviceRowUi) -> Any,
    private val items: List<DeviceRowUi>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
