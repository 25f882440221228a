/*
 * Forwards each Logger call to XLog. Every call builds a logger tagged with the caller's tag, so
 * the tag applies to that one message only.
 */
package com.pelvivio.look_cam.common.log

import com.elvishew.xlog.XLog

/**
 * 基于 XLog 的 [Logger]，输出由 [XLogInitializer] 配置的打印器。
 */
internal class XLogLogger : Logger {
    override fun v(tag: String, message: String) = XLog.tag(tag).v(message)
    override fun d(tag: String, message: String) = XLog.tag(tag).d(message)
    override fun i(tag: String, message: String) = XLog.tag(tag).i(message)

    /**
     * Branching on null calls XLog's message-only overload when there is no throwable, and the
     * message-plus-throwable overload otherwise.
     */
    override fun w(tag: String, message: String, throwable: Throwable?) {
        if (throwable == null) XLog.tag(tag).w(message) else XLog.tag(tag).w(message, throwable)
    }

    override fun e(tag: String, message: String, throwable: Throwable?) {
        if (throwable == null) XLog.tag(tag).e(message) else XLog.tag(tag).e(message, throwable)
    }
}
