/*
 * Converts downloaded CS-stream files to MP4 and runs at most one conversion per legacyKey on an
 * IO scope. It publishes each key's progress in a StateFlow map. start skips keys that already
 * have a running job or a converted file. Otherwise it registers a lazy job that converts into a
 * uniquely named temp file, renames it onto the target and writes the fingerprint record. Any
 * failing step deletes the files it made and records Failed. cancelAndAwait stops a key's job,
 * waits for it and drops that key's state.
 */
package com.pelvivio.look_cam.repository.cloud

import android.system.Os
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.cloud.CloudLegacyCsStreamConverter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudMediaOpResult
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * App-process single-flight coordinator for CS-stream to MP4 conversion.
 */
internal class LegacyCloudConversionManager(
    private val logger: Logger,
    private val converter: CloudLegacyCsStreamConverter,
) {
    /**
     * SupervisorJob keeps one failed conversion from cancelling the others on the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the running job for each legacyKey, and putIfAbsent on it is the real single-flight
     * guard.
     */
    private val tasks = ConcurrentHashMap<String, Job>()
    private val _states = MutableStateFlow<Map<String, LegacyCloudConversionState>>(emptyMap())
    val states: StateFlow<Map<String, LegacyCloudConversionState>> = _states.asStateFlow()

    fun start(download: LegacyCloudDownload): Boolean {
        val key = download.legacyKey
        // This early check is not atomic, so two callers can both pass it; the putIfAbsent below
        // decides the winner.
        if (tasks.containsKey(key)) return false

        val source = File(download.sourcePath)
        val target = LegacyCloudConversionArtifacts.targetFor(source)
        if (LegacyCloudConversionArtifacts.existingConvertedPath(source) != null) {
            updateState(key, LegacyCloudConversionState.Ready)
            return false
        }

        // LAZY means a job that loses the putIfAbsent race is cancelled before its body runs, so
        // it never writes Converting.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            updateState(key, LegacyCloudConversionState.Converting)
            // The fingerprint is read before converting; if it is null, the run ends as Failed
            // even when conversion succeeds.
            val fingerprint = LegacyCloudConversionArtifacts.fingerprint(source)
            // A random name per run keeps concurrent or leftover runs from sharing a temp file,
            // and keeps it in the target's directory for the rename.
            val temp = File(
                target.parentFile,
                ".${target.name}.${UUID.randomUUID()}.tmp.mp4",
            )
            runCatching { temp.delete() }

            when (
                val result = converter.convert(
                    deviceId = download.deviceId,
                    sourcePath = source.absolutePath,
                    outputPath = temp.absolutePath,
                    isCanceled = { !isActive },
                )
            ) {
                is CloudMediaOpResult.Success -> {
                    val replaced = replaceTargetAtomically(temp, target)
                    // Ready needs the fingerprint, the rename and the record write all to succeed;
                    // if only the record write fails, the renamed target is deleted too.
                    if (
                        fingerprint != null &&
                        replaced &&
                        LegacyCloudConversionArtifacts.write(
                            source = source,
                            expected = fingerprint,
                            audioExportStatus = result.value.audioExportStatus.toLegacyAudioExportStatus(),
                        )
                    ) {
                        updateState(key, LegacyCloudConversionState.Ready)
                    } else {
                        runCatching { temp.delete() }
                        if (replaced) runCatching { target.delete() }
                        updateState(key, LegacyCloudConversionState.Failed)
                    }
                }
                is CloudMediaOpResult.Failure -> {
                    runCatching { temp.delete() }
                    updateState(key, LegacyCloudConversionState.Failed)
                    logger.w(TAG, "legacy.convert.failed key=$key reason=${result.reason}")
                }
            }
        }

        if (tasks.putIfAbsent(key, job) != null) {
            job.cancel()
            return false
        }
        // The two-argument remove deletes only this job's entry, so a newer job under the same key
        // stays.
        job.invokeOnCompletion { tasks.remove(key, job) }
        job.start()
        return true
    }

    suspend fun cancelAndAwait(key: String) {
        val job = tasks.remove(key)
        job?.cancelAndJoin()
        // Runs after the join, so a Failed state written by the cancelled job is cleared as well.
        _states.update { it - key }
    }

    private fun replaceTargetAtomically(temp: File, target: File): Boolean {
        // A missing or empty temp file counts as a failed conversion and is never renamed.
        if (!temp.isFile || temp.length() <= 0L) return false
        return runCatching {
            Os.rename(temp.absolutePath, target.absolutePath)
            true
        }.getOrDefault(false)
    }

    private fun updateState(key: String, state: LegacyCloudConversionState) {
        _states.update { it + (key to state) }
    }

    private companion object {
        private const val TAG = "LegacyCloudConversion"
    }
}
