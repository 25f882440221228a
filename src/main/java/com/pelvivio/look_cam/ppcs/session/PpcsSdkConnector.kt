/*
 * Opens and closes device sessions through the PPCS SDK, running open on the IO dispatcher. Direct
 * routes use a plain connect, and ByServer routes use a server connect with the endpoint's init
 * string.
 */
package com.pelvivio.look_cam.ppcs.session

import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.PpcsBootstrapSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PpcsSdkConnector(
    private val logger: Logger,
    private val ppcsSdk: PpcsBootstrapSdk
) : PpcsConnector {

    private companion object {
        private const val TAG = "PpcsSdkConnector"
    }

    override suspend fun open(route: PpcsConnectRoute): Int {
        return withContext(Dispatchers.IO) {
            // If SDK initialization fails, -1 is returned without attempting a connection.
            if (!ppcsSdk.ensureInitialized()) return@withContext -1
            // An exception thrown by the SDK is logged and mapped to -19, so callers only ever
            // receive an integer; otherwise the SDK's own return value passes through unchanged.
            runCatching {
                when (route) {
                    is PpcsConnectRoute.Direct -> PPCS_APIs.PPCS_Connect(
                        route.realDeviceId,
                        route.lanSearch,
                        0
                    )
                    is PpcsConnectRoute.ByServer -> PPCS_APIs.PPCS_ConnectByServer(
                        route.realDeviceId,
                        route.lanSearch,
                        0,
                        route.server.serverString
                    )
                }
            }
                .onFailure { logger.w(TAG, "PPCS connect failed for ${route.realDeviceId}", it) }
                .getOrDefault(-19)
        }
    }

    override fun close(sessionId: Int) {
        // Any exception thrown while closing is discarded.
        runCatching { PPCS_APIs.PPCS_Close(sessionId) }
    }
}
