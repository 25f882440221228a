package com.pelvivio.look_cam.common.log

import android.content.Context

/**
 * 日志实现工厂，负责创建 [Logger] 并按需初始化底层日志框架。
 */
internal object LoggerFactory {
    @Volatile
    private var initialized = false

    /**
     * 创建全局日志实例。
     *
     * @param context 用于初始化文件路径、清理策略等资源的上下文。
     * @param isDebug 是否为 Debug 构建。
     * @return 默认实现为基于 XLog 的 [Logger]。
     */
    fun create(context: Context, isDebug: Boolean): Logger {
        initIfNeeded(context, isDebug)
        return XLogLogger()
    }

    /**
     * 延迟初始化底层日志框架，避免重复配置。
     *
     * @param context 用于初始化日志输出目录的上下文。
     * @param isDebug 是否启用详细日志。
     */
    private fun initIfNeeded(context: Context, isDebug: Boolean) {
        // The volatile read skips the lock once set up. The second check inside the lock stops two
        // racing threads from both configuring XLog.
        if (initialized) return
        synchronized(this) {
            if (!initialized) {
                XLogInitializer.init(context, isDebug)
                // This is set only after init returns, so an init that throws is retried on the
                // next create call.
                initialized = true
            }
        }
    }
}
