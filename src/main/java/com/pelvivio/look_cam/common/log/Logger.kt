/*
 * Declares the five logging levels the app's components call, each taking a tag and a message;
 * only warning and error also accept a throwable. NoOpLogger implements every level by returning
 * Unit.
 */
package com.pelvivio.look_cam.common.log

/**
 * 应用日志接口；默认实现 [XLogLogger] 写入 XLog（控制台与文件）。
 */
interface Logger {
    fun v(tag: String, message: String)
    fun d(tag: String, message: String)
    fun i(tag: String, message: String)
    /**
     * The default of null lets callers leave out the throwable. Overrides cannot declare their own
     * default, so they inherit this one.
     */
    fun w(tag: String, message: String, throwable: Throwable? = null)
    fun e(tag: String, message: String, throwable: Throwable? = null)
}

/** 丢弃所有日志的实现。 */
object NoOpLogger : Logger {
    override fun v(tag: String, message: String) = Unit
    override fun d(tag: String, message: String) = Unit
    override fun i(tag: String, message: String) = Unit
    override fun w(tag: String, message: String, throwable: Throwable?) = Unit
    override fun e(tag: String, message: String, throwable: Throwable?) = Unit
}
