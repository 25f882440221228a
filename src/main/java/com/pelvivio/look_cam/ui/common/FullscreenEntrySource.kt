/*
 * Lists the two ways fullscreen mode can be entered; it carries no behavior.
 */
package com.pelvivio.look_cam.ui.common

/**
 * 全屏入口来源。
 *
 * - SensorAuto：由传感器自动进入。
 * - ManualButton：由用户点击按钮进入。
 */
enum class FullscreenEntrySource {
    SensorAuto,
    ManualButton
}
