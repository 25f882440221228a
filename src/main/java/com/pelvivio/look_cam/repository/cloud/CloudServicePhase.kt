/*
 * Stages of a device's cloud service, from unsupported through retention to expired.
 */
package com.pelvivio.look_cam.repository.cloud

enum class CloudServicePhase {
    Unsupported,
    None,
    Pending,
    Active,
    Retention,
    Expired,
}
