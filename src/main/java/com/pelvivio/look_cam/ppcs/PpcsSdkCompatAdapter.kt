/*
 * Adapts the older PpcsSdk interface onto newer components. Initialization and online checks are
 * forwarded to the bootstrap SDK unchanged. Access checks call the suspending PpcsAccessChecker
 * with the AccessCheck purpose.
 */
package com.pelvivio.look_cam.ppcs

import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import kotlinx.coroutines.runBlocking

/**
 * Compatibility adapter for callers that still depend on the narrow [PpcsSdk] interface.
 *
 * Prefer [PpcsAccessChecker] for new access checks.
 */
@Suppress("DEPRECATION")
class PpcsSdkCompatAdapter(
    private val delegate: PpcsBootstrapSdk,
    private val accessChecker: PpcsAccessChecker,
) : PpcsSdk {
    override fun ensureInitialized(): Boolean = delegate.ensureInitialized()

    override fun checkOnline(virtualDeviceId: String): PpcsOnlineResult =
        delegate.checkOnline(virtualDeviceId)

    @Deprecated("Use PpcsAccessChecker or PpcsSessionManager for new access checks")
    @Throws(InterruptedException::class)
    override fun checkAccess(virtualDeviceId: String, password: String): PpcsAccessResult =
        runBlocking {
            accessChecker.checkAccess(virtualDeviceId, password, purpose = PpcsSessionPurpose.AccessCheck)
        }
}
