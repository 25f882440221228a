package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.log.NoOpLogger

/** 添加设备菜单默认的空日志。 */
internal object NoOpAddDeviceMenuLogger : Logger by NoOpLogger
