/*
 * Turns a throwable into a user-facing UiText message and an AppResult.Error that carries the HTTP
 * status when one exists. The status is read by reflection only from retrofit2.HttpException, so
 * other throwables have no code.
 */
package com.pelvivio.look_cam.common.network

import com.pelvivio.look_cam.common.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException

import javax.net.ssl.SSLException

object NetworkErrorMapper {
    fun toAppError(throwable: Throwable): AppResult.Error {
        val httpCode = throwable.httpStatusCodeOrNull()
        return AppResult.Error(
            code = httpCode,
            message = messageFor(throwable, httpCode),
            throwable = throwable,
        )
    }

    fun messageFor(throwable: Throwable): UiText {
        return messageFor(throwable, throwable.httpStatusCodeOrNull())
    }

    fun isServerError(code: Int?): Boolean {
        // A null code lies outside the range, so it returns false.
        return code in 500..599
    }

    private fun messageFor(throwable: Throwable, httpCode: Int?): UiText {
        // Order matters: socket-level exception types are checked before the status code, and the
        // generic IOException branch comes last so its subclasses above keep their specific
        // messages. For example, code 503 gives the server-unavailable message and code 404 gives
        // the HTTP message with 404 as its argument.
        return when {
            throwable is UnknownHostException ->
                UiText.Resource(R.string.common_error_host_unreachable)

            throwable is SocketTimeoutException ->
                UiText.Resource(R.string.common_error_request_timeout)

            throwable is ConnectException || throwable is NoRouteToHostException ->
                UiText.Resource(R.string.common_error_connect_failed)

            throwable is SSLException || throwable is CertificateException ->
                UiText.Resource(R.string.common_error_secure_connection_failed)

            isServerError(httpCode) ->
                UiText.Resource(R.string.common_error_server_unavailable)

            httpCode != null ->
                UiText.Resource(R.string.common_error_http, listOf(httpCode))

            throwable is IOException ->
                UiText.Resource(R.string.common_error_network)

            else ->
                UiText.Resource(R.string.common_error_unexpected)
        }
    }

    /**
     * 通过反射读取 Retrofit HttpException 的状态码，避免直接依赖 Retrofit。
     */
    private fun Throwable.httpStatusCodeOrNull(): Int? {
        val throwableClass = javaClass
        // The exact class name is compared, so subclasses of HttpException are not matched.
        if (throwableClass.name != "retrofit2.HttpException") return null
        return runCatching {
            // A missing code method, a failed invocation or a non-Int result all give null.
            throwableClass.getMethod("code").invoke(this) as? Int
        }.getOrNull()
    }

}
