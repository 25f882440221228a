package com.pelvivio.look_cam.ppcs.discovery

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.log.NoOpLogger

/** 局域网搜索默认的空日志。 */
internal object NoOpLanSearchLogger : Logger by NoOpLogger
