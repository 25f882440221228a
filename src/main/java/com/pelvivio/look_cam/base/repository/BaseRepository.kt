/*
 * Runs subclass data calls on the IO dispatcher and turns any thrown Throwable into an AppResult
 * from NetworkErrorMapper, so callers get a result instead of an exception.
 */
package com.pelvivio.look_cam.base.repository

import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class BaseRepository {
    protected suspend fun <T> safeCall(block: suspend () -> T): AppResult<T> {
        // Wraps the plain value in Success; dispatching and error mapping come from
        // safeCallResult.
        return safeCallResult {
            AppResult.Success(block())
        }
    }

    protected suspend fun <T> safeCallResult(block: suspend () -> AppResult<T>): AppResult<T> {
        return withContext(Dispatchers.IO) {
            try {
                block()
            } catch (throwable: Throwable) {
                NetworkErrorMapper.toAppError(throwable)
            }
        }
    }
}
