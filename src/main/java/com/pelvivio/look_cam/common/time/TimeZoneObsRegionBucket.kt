package com.pelvivio.look_cam.common.time

/**
 * 设备侧时区分类。
 */
enum class TimeZoneObsRegionBucket { SoutheastAsia, AsiaPacific2, AmericasMiddleEastEurope, AfricaTurkey }
