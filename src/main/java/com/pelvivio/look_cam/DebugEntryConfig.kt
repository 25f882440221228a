/*
 * Decides whether two entries on the More page are shown by picking a fixed flag by build type.
 * The default argument reads BuildConfig.DEBUG and can be overridden by callers. App logs show in
 * both build types, while push diagnostics show only in debug builds.
 */
package com.pelvivio.look_cam

object DebugEntryConfig {
    // 更多页中的日志中心入口。
    private const val SHOW_MORE_APP_LOGS_IN_DEBUG = true
    private const val SHOW_MORE_APP_LOGS_IN_RELEASE = true

    // 推送诊断只在 debug 包展示；release 开关关闭。
    private const val SHOW_MORE_PUSH_DIAGNOSTICS_IN_DEBUG = true
    private const val SHOW_MORE_PUSH_DIAGNOSTICS_IN_RELEASE = false

    fun showMoreAppLogs(
        isDebugBuild: Boolean = BuildConfig.DEBUG,
    ): Boolean {
        return if (isDebugBuild) SHOW_MORE_APP_LOGS_IN_DEBUG else SHOW_MORE_APP_LOGS_IN_RELEASE
    }

    fun showMorePushDiagnostics(
        isDebugBuild: Boolean = BuildConfig.DEBUG,
    ): Boolean {
        return if (isDebugBuild) SHOW_MORE_PUSH_DIAGNOSTICS_IN_DEBUG else SHOW_MORE_PUSH_DIAGNOSTICS_IN_RELEASE
    }
}
