package com.pelvivio.look_cam.ads

import java.util.Locale

/**
 * LookCam 的地区与 fallback 配置。
 */
object ConsentFallbackConfig {
    /**
     * 国内地区的 fallback 开关。
     */
    const val ENABLE_RELEASE_FALLBACK_IN_CHINA: Boolean = true

    /**
     * Only the locale's country code is compared with CN, ignoring case. The language is ignored.
     */
    fun isChinaRegion(locale: Locale = Locale.getDefault()): Boolean {
        return locale.country.equals("CN", ignoreCase = true)
    }
}
