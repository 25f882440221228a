/*
 * Names the illustrations a refresh state can show: empty content, device faults and errors.
 */
package com.pelvivio.look_cam.ui.common

/** 刷新状态插画枚举。 */
enum class RefreshStateIllustration {
    DeviceEmpty,
    DeviceOffline,
    DevicePasswordError,
    PhotoEmpty,
    VideoEmpty,
    MessageEmpty,
    CloudEmpty,
    NetworkError,
    GenericError,
}
