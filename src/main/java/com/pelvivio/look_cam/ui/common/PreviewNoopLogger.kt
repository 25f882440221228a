package com.pelvivio.look_cam.ui.common

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.log.NoOpLogger

/** 预览用的空日志。 */
internal object PreviewNoopLogger : Logger by NoOpLogger
