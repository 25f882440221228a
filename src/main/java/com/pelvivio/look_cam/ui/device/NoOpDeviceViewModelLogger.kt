package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.log.NoOpLogger

/** DeviceViewModel 默认的空日志。 */
internal object NoOpDeviceViewModelLogger : Logger by NoOpLogger
