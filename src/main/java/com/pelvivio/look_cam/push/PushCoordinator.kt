/*
 * Keeps the server's record of this install's FCM token and its device IDs in step with local
 * state. start, refreshTokenAndUpload, onNewFcmToken and onDeviceListChanged all lead to
 * requestUpload, which launches uploadIfNeeded on the shared scope. A fetched token goes through
 * onNewFcmToken into tokenStore before any upload reads it back. uploadIfNeeded compares the
 * current token and device-ID set with those saved after the last successful upload, and calls the
 * repository only when either differs; uploadMutex serializes these uploads, and startMutex lets
 * start run its body once per instance.
 */
package com.pelvivio.look_cam.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.device.DeviceLocalDataSource
import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PushCoordinator(
    private val context: Context?,
    private val logger: Logger,
    private val tokenStore: PushTokenStore,
    private val repository: PushRepository,
    private val deviceLocalDataSource: DeviceLocalDataSource,
    private val oemId: Int,
    private val isDebugBuild: Boolean,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : DeviceListChangeListener {
    @Volatile
    private var hasRequestedPostNotificationsPermissionInProcess: Boolean = false

    private val uploadMutex = Mutex()
    private val startMutex = Mutex()

    /**
     * Set once inside startMutex and never reset, so a second start call on the same instance only
     * logs a skip.
     */
    @Volatile
    private var started: Boolean = false

    fun start() {
        scope.launch {
            var shouldRun = false
            // The check and the set happen under the lock, so two concurrent start calls cannot
            // both see started as false; the real work then runs outside the lock.
            startMutex.withLock {
                if (started) {
                    logger.d(TAG, "start.skip alreadyStarted")
                    return@withLock
                }
                started = true
                shouldRun = true
            }

            if (!shouldRun) return@launch

            if (context != null) {
                PushDiagnostics.logStartupSummary(context, logger, oemId)
            }

            val pushEnabled = isPushEnabledForCurrentEnv()
            if (!pushEnabled) {
                logger.d(TAG, "start.skip disabled appId=com.view.ppcs oemId=$oemId")
                return@launch
            }

            // The token fetch completes asynchronously, so the upload below uses whatever token is
            // already stored; a newly fetched token triggers its own upload through onNewFcmToken.
            fetchFcmToken(reason = "getToken")
            requestUpload(reason = "appStart")
        }
    }

    fun refreshTokenAndUpload(reason: String = "manual") {
        if (!isPushEnabledForCurrentEnv()) {
            logger.d(TAG, "refreshTokenAndUpload.skip disabled reason=$reason")
            return
        }
        fetchFcmToken(reason = "refreshToken/$reason")
        requestUpload(reason = reason)
    }

    /**
     * Also called from the Firebase completion listener in fetchFcmToken, so it can run on that
     * callback's thread.
     */
    fun onNewFcmToken(token: String, reason: String = "onNewToken") {
        if (!isPushEnabledForCurrentEnv()) {
            logger.d(TAG, "onNewFcmToken.skip disabled reason=$reason")
            return
        }
        val trimmed = token.trim()
        if (trimmed.isBlank()) {
            logger.w(TAG, "onNewFcmToken.blank reason=$reason")
            return
        }
        logger.i(TAG, "onNewFcmToken.accepted reason=$reason len=${trimmed.length} prefix=${trimmed.take(12)}")
        // Stored before requesting the upload because uploadIfNeeded reads the token from
        // tokenStore, not from this argument.
        tokenStore.writeFcmToken(trimmed)
        requestUpload(reason = reason)
    }

    override fun onDeviceListChanged() {
        if (!isPushEnabledForCurrentEnv()) return
        requestUpload(reason = "deviceListChanged")
    }

    /**
     * Does not wait for the upload and returns no result; failures show up only in the log and in
     * tokenStore.
     */
    fun requestUpload(reason: String) {
        scope.launch {
            uploadIfNeeded(reason)
        }
    }

    private fun fetchFcmToken(reason: String) {
        val context = context
        if (context == null) {
            logger.d(TAG, "getFcmToken.skip noContext reason=$reason")
            return
        }

        logger.d(TAG, "getFcmToken.start reason=$reason")
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                logger.w(TAG, "getFcmToken.failed reason=$reason", task.exception)
                return@addOnCompleteListener
            }
            // A null result and a whitespace-only result both end up blank and are dropped here.
            val token = task.result?.trim().orEmpty()
            if (token.isBlank()) {
                logger.w(TAG, "getFcmToken.empty reason=$reason")
                return@addOnCompleteListener
            }
            logger.i(TAG, "getFcmToken.success reason=$reason len=${token.length} prefix=${token.take(12)}")
            onNewFcmToken(token, reason = reason)
        }
    }

    private suspend fun uploadIfNeeded(reason: String) {
        if (!isPushEnabledForCurrentEnv()) {
            logger.d(TAG, "upload.skip disabled reason=$reason")
            return
        }

        val token = tokenStore.readFcmToken()?.trim().orEmpty()
        if (token.isBlank()) {
            logger.d(TAG, "upload.skip emptyToken reason=$reason")
            return
        }

        // IDs are trimmed and converted, blanks dropped and duplicates removed; for example,
        // ["A1", " A1 ", ""] becomes a single entry if the conversion keeps it non-blank.
        val deviceIds = deviceLocalDataSource.readDeviceList()
            .map { PpcsIdConverter.virtualToReal(it.deviceId.trim()) }
            .filter { it.isNotBlank() }
            .distinct()
        val deviceSet = deviceIds.toSet()

        val uploadedSnapshot = tokenStore.readUploadedDeviceIdsSnapshot()
        val lastUploadedToken = tokenStore.readLastUploadedFcmToken()?.trim().orEmpty()
        // A token never uploaded counts as changed, so the first upload always goes ahead once a
        // token exists.
        val tokenChanged = lastUploadedToken.isBlank() || lastUploadedToken != token
        // Set comparison ignores order: if the snapshot is {X, Y} and the devices are now {X},
        // this is true and triggers an upload.
        val snapshotChanged = deviceSet != uploadedSnapshot

        logger.d(
            TAG,
            "upload.diff reason=$reason tokenChanged=$tokenChanged snapshotChanged=$snapshotChanged " +
                "devices=${deviceSet.size} uploadedDevices=${uploadedSnapshot.size} " +
                "lastUploadedTokenPrefix=${lastUploadedToken.take(12)}"
        )

        // Skip if no changes at all
        if (!tokenChanged && !snapshotChanged) {
            logger.d(
                TAG,
                "upload.skip unchanged reason=$reason count=${deviceSet.size}"
            )
            return
        }

        // While one coroutine waits here, another may finish an upload and update tokenStore, so
        // the values are read again under the lock.
        uploadMutex.withLock {
            // Re-check under lock to avoid duplicate uploads in concurrent calls.
            val uploadedSnapshotInLock = tokenStore.readUploadedDeviceIdsSnapshot()
            val lastUploadedInLock = tokenStore.readLastUploadedFcmToken()?.trim().orEmpty()
            val stillChanged = deviceSet != uploadedSnapshotInLock || token != lastUploadedInLock
            if (!stillChanged) {
                logger.d(TAG, "upload.skip unchanged(afterLock) reason=$reason")
                return
            }

            logger.i(
                TAG,
                "upload.start reason=$reason devices=${deviceSet.size} tokenPrefix=${token.take(12)} appId=com.view.ppcs"
            )
            // The ordered, de-duplicated list is sent, while the set form is what gets saved as
            // the snapshot.
            when (val result = repository.uploadFcmToken(token, deviceIds)) {
                is AppResult.Success -> {
                    // Snapshot and token are saved only on success, so after a failure the next
                    // trigger still sees a change and tries again.
                    tokenStore.writeUploadedDeviceIdsSnapshot(deviceSet)
                    tokenStore.writeLastUploadedFcmToken(token)
                    tokenStore.writeLastUploadAtMs(System.currentTimeMillis())
                    logger.i(
                        TAG,
                        "upload.success devices=${deviceSet.size} currentTokenPrefix=${token.take(12)}"
                    )
                }

                is AppResult.Error -> {
                    // Record the attempt time even when the upload fails.
                    tokenStore.writeLastUploadAtMs(System.currentTimeMillis())
                    logger.w(
                        TAG,
                        "upload.failed reason=$reason currentTokenPrefix=${token.take(12)}",
                    )
                }
            }
        }
    }

    /**
     * Returns false only when oemId is 4; every public entry point checks this, and so does
     * uploadIfNeeded.
     */
    fun isPushEnabledForCurrentEnv(): Boolean {
        return oemId != 4
    }

    fun hasRequestedPostNotificationsPermission(): Boolean =
        hasRequestedPostNotificationsPermissionInProcess

    fun markPostNotificationsPermissionRequested() {
        hasRequestedPostNotificationsPermissionInProcess = true
    }

    companion object {
        private const val TAG = "PushCoordinator"
    }
}
