/*
 * Price options for a device, plus message options that default to empty.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudServicePriceList(
    val options: List<CloudServicePriceOption>,
    val messageOptions: List<CloudServiceMessageOption> = emptyList(),
)
