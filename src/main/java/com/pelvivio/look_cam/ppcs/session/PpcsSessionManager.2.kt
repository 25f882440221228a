package com.pelvivio.look_cam.ppcs.session

/** 默认 5 分钟。 */
const val DEFAULT_WARM_SESSION_TTL_MS: Long = 5 * 60 * 1_000L
