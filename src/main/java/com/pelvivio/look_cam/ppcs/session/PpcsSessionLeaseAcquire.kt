package com.pelvivio.look_cam.ppcs.session

import android.content.Context
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator

/**
 * Takes a preview lease on [deviceId] with its stored password through the app's session manager;
 * [forceFresh] refuses a warm session. [purpose] names the caller in the log. Throws when the
 * device can't be reached, so the caller's failure path runs.
 */
suspend fun PpcsSessionLease.Companion.acquire(
    context: Context,
    deviceId: String,
    purpose: String,
    forceFresh: Boolean,
): PpcsSessionLease {
    ServiceLocator.init(context.applicationContext as android.app.Application)
    val id = deviceId.trim()
    val password = (ServiceLocator.deviceRepository.loadDeviceDetail(id) as? AppResult.Success)?.data?.password.orEmpty()
    ServiceLocator.logger.d("PpcsSessionLease", "lease.acquire device=$id purpose=$purpose forceFresh=$forceFresh")
    val request = PpcsSessionConnectRequest(id, password, allowWarmSessionReuse = !forceFresh)
    return when (val result = ServiceLocator.ppcsSessionManager.acquireSession(request, PpcsSessionPurpose.Preview)) {
        is PpcsSessionAcquireResult.Success -> result.lease
        is PpcsSessionAcquireResult.Failure -> error("session lease refused: device=$id state=${result.state}")
    }
}
