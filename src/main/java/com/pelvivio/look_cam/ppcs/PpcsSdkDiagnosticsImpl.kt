/*
 * Runs the SDK's network detection on the IO dispatcher and maps the filled native struct into a
 * PpcsNetworkDetectResult. The SDK must initialize first. A zero return code yields Success, and
 * anything else yields Failure carrying that code.
 */
package com.pelvivio.look_cam.ppcs

import com.p2p.pppp_api.PPCS_APIs
import com.p2p.pppp_api.st_PPCS_NetInfo
import com.pelvivio.look_cam.common.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PpcsSdkDiagnosticsImpl(
    private val logger: Logger,
    private val ppcsSdk: PpcsBootstrapSdk,
) : PpcsSdkDiagnostics {

    override suspend fun detectNetwork(udpPort: Int): PpcsNetworkDetectResult = withContext(Dispatchers.IO) {
        if (!ppcsSdk.ensureInitialized()) return@withContext PpcsNetworkDetectResult.NotInitialized
        val netInfo = st_PPCS_NetInfo()
        val ret = try {
            // Negative ports are clamped, so -5 becomes 0.
            PPCS_APIs.PPCS_NetworkDetect(netInfo, udpPort.coerceAtLeast(0))
        } catch (t: Throwable) {
            logger.w(TAG, "PPCS_NetworkDetect failed.", t)
            // A thrown exception becomes Failure(Int.MIN_VALUE) instead of propagating.
            Int.MIN_VALUE
        }
        if (ret != 0) return@withContext PpcsNetworkDetectResult.Failure(ret)
        PpcsNetworkDetectResult.Success(netInfo.toNetworkInfo())
    }

    /**
     * Each flag counts as true only when it equals exactly 1.
     */
    private fun st_PPCS_NetInfo.toNetworkInfo(): PpcsNetworkInfo = PpcsNetworkInfo(
        internetReachable = getbFlagInternet() == 1,
        hostResolved = getbFlagHostResolved() == 1,
        serverHelloAck = getbFlagServerHello() == 1,
        natType = PpcsNatType.fromCode(getNAT_Type()),
        myLanIp = myLanIP,
        myWanIp = myWanIP,
        lanPort = lanPort,
        wanPort = wanPort,
    )

    private companion object {
        private const val TAG = "PpcsSdkDiagnostics"
    }
}
