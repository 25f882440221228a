/*
 * Passes each emitted pair of first and last visible indexes to a callback.
 */
package com.pelvivio.look_cam.ui.device

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards emitted visible-item ranges to [onVisibleRangeChanged].
 */
internal class DeviceVisibleRangeCollector(
    private val onVisibleRangeChanged: (firstVisible: Int, lastVisible: Int) -> Unit
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // first becomes firstVisible and second becomes lastVisible, and the callback runs once
        // for each emission.
        val (firstVisible, lastVisible) = value
        onVisibleRangeChanged(firstVisible, lastVisible)
    }
}
