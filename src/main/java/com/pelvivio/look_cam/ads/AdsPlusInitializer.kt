/*
 * Starts the ADP SDK only for the LookCam oemId and allows at most one attempt in flight at a
 * time, then publishes the result. A synchronized state machine moves UNINITIALIZED or FAILED to
 * INITIALIZING. The SDK call runs outside the lock, and its callback sets READY or FAILED through
 * notifyInitCompleted. The outcome is emitted to initEvents, which replays the latest event to
 * late collectors, while isReady reads the volatile state without locking.
 */
package com.pelvivio.look_cam.ads

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.welnolor.sdk.ADP
import com.welnolor.sdk.dto.ADPConfig
import com.welnolor.sdk.dto.AdError
import com.pelvivio.look_cam.common.log.Logger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 负责 LookCam 的 AdsPlus SDK 初始化，
 * 避免重复触发初始化。
 */
object AdsPlusInitializer {

    private const val TAG = "AdsPlus"
    private const val OEM_LOOKCAM = 1
    private const val ADP_APP_ID = "YOUR_ADP_APP_ID"

    /**
     * Volatile so isReady sees state written under the lock by other threads without taking the
     * lock itself.
     */
    @Volatile
    private var initState = InitState.UNINITIALIZED

    enum class InitEvent {
        READY,
        FAILED
    }

    private enum class InitState {
        UNINITIALIZED,
        INITIALIZING,
        READY,
        FAILED
    }

    /**
     * replay = 1 keeps the last outcome for collectors that subscribe after initialization has
     * finished.
     */
    private val _initEvents = MutableSharedFlow<InitEvent>(replay = 1, extraBufferCapacity = 1)
    val initEvents: SharedFlow<InitEvent> = _initEvents.asSharedFlow()

    fun initializeIfNeeded(app: Application, logger: Logger, oemId: Int) {
        // Any other oemId returns without touching state, so isReady stays false for it.
        if (oemId != OEM_LOOKCAM) {
            return
        }

        // FAILED can be retried: a later call starts a new attempt. READY and INITIALIZING return,
        // so concurrent callers never start a second attempt.
        synchronized(this) {
            when (initState) {
                InitState.READY,
                InitState.INITIALIZING -> return
                InitState.UNINITIALIZED,
                InitState.FAILED -> {
                    // Checked before the state change, so a call from a secondary process leaves
                    // the state as it was.
                    if (!isMainProcess(app)) {
                        logger.d(TAG, "skip AdsPlus init in non-main process: ${getCurrentProcessName(app)}")
                        return
                    }
                    initState = InitState.INITIALIZING
                }
            }
        }

        // Runs after the lock is released, so notifyInitCompleted can take the same lock from the
        // callback.
        ADP.initialize(
            ADPConfig.Builder()
                .setDebug(false)
                .build(),
            ADP_APP_ID,
            app.applicationContext,
            object : ADP.InitCallback {
                override fun onSuccess() {
                    logger.i(TAG, "AdsPlus SDK init success. version=4.2.6.1 isInitSuccess=${ADP.isInitSuccess()}")
                    notifyInitCompleted(success = true)
                }

                override fun onError(error: AdError?) {
                    val code = error?.code ?: "null"
                    val message = error?.message ?: "null"
                    logger.w(
                        TAG,
                        "AdsPlus SDK init failed: code=$code message=$message version=4.2.6.1 isInitSuccess=${ADP.isInitSuccess()}"
                    )
                    notifyInitCompleted(success = false)
                }
            }
        )
    }

    fun isReady(): Boolean {
        return initState == InitState.READY
    }

    internal fun notifyInitCompleted(success: Boolean) {
        synchronized(this) {
            initState = if (success) InitState.READY else InitState.FAILED
        }
        _initEvents.tryEmit(if (success) InitEvent.READY else InitEvent.FAILED)
    }

    /**
     * `initialize()` 只在主进程调用；无法获取进程名时视为主进程。
     */
    private fun isMainProcess(context: Context): Boolean {
        val processName = getCurrentProcessName(context) ?: return true
        return processName.equals(context.packageName, ignoreCase = true)
    }

    private fun getCurrentProcessName(context: Context): String? {
        // From API 28 the platform call gives the name directly. Older versions look up this pid
        // among the running app processes and return null if none match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        val currentPid = Process.myPid()
        return activityManager.runningAppProcesses
            ?.firstOrNull { it.pid == currentPid }
            ?.processName
    }
}
