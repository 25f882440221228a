/*
 * The acquisition outcome is a lease on success; otherwise it is the session state at failure.
 */
package com.pelvivio.look_cam.ppcs.session

sealed interface PpcsSessionAcquireResult {
    data class Success(val lease: PpcsSessionLease) : PpcsSessionAcquireResult
    data class Failure(val state: PpcsSessionState) : PpcsSessionAcquireResult
}
