/*
 * Wraps the native PPCS API to initialize the library once per instance and to probe whether a
 * device is reachable by connecting and closing at once. ensureInitialized uses double-checked
 * locking over a volatile flag, so concurrent callers run at most one successful PPCS_Initialize.
 * Initialization uses either legacy or JSON parameters, and falls back to legacy when JSON is
 * unsupported or rejected. checkOnline validates the id, initializes on demand, converts it to a
 * real id, picks a server and maps the connect return code to a PpcsOnlineState.
 */
package com.pelvivio.look_cam.ppcs

import com.p2p.pppp_api.PPCS_APIs
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.session.PpcsServerEndpoint
import kotlin.text.Charsets

/**
 * PPCS SDK wrapper.
 *
 * - Holds a single process-wide PPCS init.
 * - `checkOnline()` closes the session immediately after a successful connect.
 */
class PpcsSdkImpl(
    private val logger: Logger,
    private val projectId: Int,
    private val initializeParams: PpcsInitializeParams = PpcsInitializeParams.Legacy,
) : PpcsBootstrapSdk {

  private val initLock = Any()
  @Volatile private var initialized: Boolean = false

  /**
   * The unlocked read is the fast path, and the re-check inside the lock stops a waiting thread
   * from initializing a second time. A failed attempt leaves the flag false, so later calls retry.
   * Return codes 0 and -2 both count as success: a -2 result still sets the flag.
   */
  override fun ensureInitialized(): Boolean {
    if (initialized) return true
    synchronized(initLock) {
      if (initialized) return true
      // An ms_verAPI of zero is taken to mean the native library is absent, so no init is
      // attempted.
      if (PPCS_APIs.ms_verAPI == 0) {
        logger.w(TAG, "PPCS library not available (ms_verAPI=0).")
        return false
      }
      val initRet = runCatching { initializeInternal() }.getOrElse { e ->
        logger.w(TAG, "PPCS_Initialize failed.", e)
        return false
      }
      if (initRet == 0 || initRet == -2) {
        initialized = true
        val apiVer = "0x" + Integer.toHexString(PPCS_APIs.ms_verAPI)
        // The API information is used only for logging; an exception or null gives an empty string
        // and the shorter message.
        val info = runCatching { PPCS_APIs.PPCS_GetAPIInformation()?.trim().orEmpty() }.getOrDefault("")
        logger.i(TAG, if (info.isNotEmpty()) "PPCS initialized. apiVersion=$apiVer sdkInfo=$info" else "PPCS initialized. apiVersion=$apiVer")
        return true
      }
      logger.w(TAG, "PPCS_Initialize ret=$initRet")
      return false
    }
  }

  /**
   * Early failures return the state plus a raw code constant. Online carries no code, and a
   * connect that throws carries null.
   */
  override fun checkOnline(virtualDeviceId: String): PpcsOnlineResult {
    if (virtualDeviceId.isBlank()) {
      logger.w(TAG, "checkOnline.invalid virtual=<blank>")
      return PpcsOnlineResult(PpcsOnlineState.InvalidId, InvalidID)
    }
    if (!ensureInitialized()) {
      logger.w(TAG, "checkOnline.notInitialized virtual=$virtualDeviceId")
      return PpcsOnlineResult(PpcsOnlineState.NotInitialized, NotInitialized)
    }

    val realId = PpcsIdConverter.virtualToReal(virtualDeviceId)
    if (realId.isBlank()) {
      logger.w(TAG, "checkOnline.realIdBlank virtual=$virtualDeviceId")
      return PpcsOnlineResult(PpcsOnlineState.InvalidId, InvalidID)
    }

    // Mykj ids under any of the three listed project ids are rejected as InvalidId before any
    // connect is attempted.
    val isMykj = PpcsIdConverter.isMykjPlatform(realId)
    val isForbidMykj = isMykj && isMykjForbiddenOem()

    logger.i(
        TAG,
        "checkOnline.start virtual=$virtualDeviceId real=$realId isMykj=$isMykj forbiddenMykj=$isForbidMykj oemId=$projectId",
    )

    if (isForbidMykj) {
      logger.w(TAG, "checkOnline.blockedMykj virtual=$virtualDeviceId real=$realId")
      return PpcsOnlineResult(PpcsOnlineState.InvalidId, InvalidID)
    }

    val sessionOrErr =
        runCatching {
              // Mykj ids use the Mykj server string, and ids starting with "PPCS" use the Ppcs
              // server string. Any other id calls PPCS_Connect with no explicit server. The 0x7F
              // byte and the 0 are passed unchanged in all three branches.
              if (isMykj) {
                logger.w(TAG, "PPCS_Connect Address MYKJ: ${PpcsServerEndpoint.Mykj.serverString}. id=$realId")
                PPCS_APIs.PPCS_ConnectByServer(realId, 0x7F.toByte(), 0, PpcsServerEndpoint.Mykj.serverString)
              } else if (realId.startsWith("PPCS")) {
                logger.w(TAG, "PPCS_Connect Address PPCS: ${PpcsServerEndpoint.Ppcs.serverString}. id=$realId")
                PPCS_APIs.PPCS_ConnectByServer(realId, 0x7F.toByte(), 0, PpcsServerEndpoint.Ppcs.serverString)
              } else {
                logger.w(TAG, "PPCS_Connect Default Address. id=$realId")
                PPCS_APIs.PPCS_Connect(realId, 0x7F.toByte(), 0)
              }
            }
            .getOrElse { e ->
              logger.w(TAG, "PPCS_Connect failed. id=$realId", e)
              return PpcsOnlineResult(PpcsOnlineState.UnknownError, null)
            }

    // A non-negative result is a session handle. It is closed at once because this is only a
    // reachability probe, and a failure to close is ignored.
    if (sessionOrErr >= 0) {
      runCatching { PPCS_APIs.PPCS_Close(sessionOrErr) }
      logger.i(TAG, "checkOnline.result virtual=$virtualDeviceId real=$realId state=Online session=$sessionOrErr")
      return PpcsOnlineResult(PpcsOnlineState.Online)
    }

    // -8 and -4 map to InvalidId, -3 and -6 to Offline, -1 to NotInitialized, and any other code
    // to UnknownError. For example, -6 yields Offline with -6 kept in the result.
    val state =
        when (sessionOrErr) {
          -8 -> PpcsOnlineState.InvalidId
          Offline -> PpcsOnlineState.Offline
          -6 -> PpcsOnlineState.Offline
          InvalidID -> PpcsOnlineState.InvalidId
          NotInitialized -> PpcsOnlineState.NotInitialized
          else -> PpcsOnlineState.UnknownError
        }
    logger.w(
        TAG,
        "checkOnline.result virtual=$virtualDeviceId real=$realId session=$sessionOrErr mapped=$state",
    )
    return PpcsOnlineResult(state, sessionOrErr)
  }

  /**
   * Legacy always passes the fixed INIT_HEKAI string; Json delegates to a path that may also end
   * in the legacy call.
   */
  private fun initializeInternal(): Int {
    return when (initializeParams) {
      PpcsInitializeParams.Legacy -> PPCS_APIs.PPCS_Initialize(INIT_HEKAI.toByteArray(Charsets.UTF_8))
      is PpcsInitializeParams.Json -> initializeWithJsonOrFallback(initializeParams.options)
    }
  }

  private fun initializeWithJsonOrFallback(options: PpcsJsonInitOptions): Int {
    // API versions below 0x04020000 skip JSON init entirely.
    if (PPCS_APIs.ms_verAPI < API_VER_SUPPORT_JSON_INIT) {
      logger.w(
          TAG,
          "PPCS apiVersion=0x${Integer.toHexString(PPCS_APIs.ms_verAPI)} doesn't support JSON init; fallback to legacy init.",
      )
      return PPCS_APIs.PPCS_Initialize(INIT_HEKAI.toByteArray(Charsets.UTF_8))
    }
    val jsonStr = options.toJsonInitString(INIT_HEKAI)
    val jsonRet =
        runCatching { PPCS_APIs.PPCS_Initialize(jsonStr.toByteArray(Charsets.UTF_8)) }
            .getOrElse { e ->
              logger.w(TAG, "PPCS_Initialize(json) failed; fallback to legacy init.", e)
              // Int.MIN_VALUE marks a thrown JSON init so it falls through to the legacy retry
              // below. That legacy call is not wrapped here, so its exception reaches the
              // runCatching in ensureInitialized.
              Int.MIN_VALUE
            }
    if (jsonRet == 0 || jsonRet == -2) return jsonRet
    logger.w(TAG, "PPCS_Initialize(json) ret=$jsonRet; fallback to legacy init.")
    return PPCS_APIs.PPCS_Initialize(INIT_HEKAI.toByteArray(Charsets.UTF_8))
  }

  private fun isMykjForbiddenOem(): Boolean =
      projectId == OEM_AIBOXCAM || projectId == OEM_BBC || projectId == OEM_LANBIANFU

  companion object {
    private const val TAG = "PpcsSdk"

    private const val API_VER_SUPPORT_JSON_INIT: Int = 0x04020000
    private const val INIT_HEKAI: String =
        "{\"InitString\":\"EEGDFHBIKAJNGBJOENGPFNECHDMAHONCGLFNBICBAHJDLPKLDBADDFPFGIKGIJLKAINCKHDOPCNFBCDM\"}"

    private const val OEM_AIBOXCAM = 3
    private const val OEM_BBC = 5
    private const val OEM_LANBIANFU = 6

    /**
     * These match native return codes and also serve as the codes for failures detected before any
     * connect.
     */
    private const val InvalidID = -4
    private const val Offline = -3
    private const val NotInitialized = -1
  }
}
