package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.time.formatDateTimeYyyyMmDdHhMmSs
import com.pelvivio.look_cam.common.time.utcTimeZone
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.CloudMediaFailureReason
import com.pelvivio.look_cam.ppcs.media.cloud.CloudMediaOpResult
import java.io.File

class NetworkCloudRepository(
    private val logger: Logger,
    private val cloudDownloadAudioExporter: CloudDownloadAudioExporter,
    private val cloudDownloadAudioMuxer: CloudDownloadAudioMuxer,
) : BaseRepository(), CloudRepository {
    private companion object {
        private const val TAG = "CloudRepository"
    }

    // Fetches the matching cloud audio, exports it to WAV, muxes it into the silent video and
    // swaps the result in place; any failed step falls back to the silent file.
    private suspend fun tryFinalizeCloudVideoWithAudio(
        devId: String,
        fileId: Int,
        silentMp4: File,
        startLocalMs: Long?,
        isCanceled: () -> Boolean,
    ): AppResult<CloudDownloadFinalizeResult> {
        // Only cancellation and preemption return Error. Every other failure returns Success with
        // the silent file and "fallback_silent".
        if (isCanceled()) return canceledCloudDownloadError()

        // Null, zero or negative start times yield an empty string, so audio lookup is skipped.
        // The time is formatted in UTC.
        val beginTime = startLocalMs
            ?.takeIf { it > 0L }
            ?.let { formatDateTimeYyyyMmDdHhMmSs(it, timeZone = utcTimeZone()) }
            .orEmpty()

        if (beginTime.isBlank()) {
            logger.w(
                TAG,
                "cloud.download.audio.skip deviceId=$devId fileId=$fileId reason=missingBeginTime",
            )
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("missing_begin_time"),
                ),
            )
        }

        val playLookup = loadCloudPlaybackSignedUrls(devId, beginTime)
        if (playLookup is AppResult.Error) {
            logger.w(
                TAG,
                "cloud.download.audio.lookup.failed deviceId=$devId fileId=$fileId begin=$beginTime message=${playLookup.message}",
            )
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("source_not_found"),
                ),
            )
        }

        // The Error case has already returned, so this cast always succeeds.
        val playData = (playLookup as AppResult.Success).data
        if (isCanceled()) return canceledCloudDownloadError()

        // With no entry for this fileId, the first returned entry is used as the audio source.
        val matched = playData.firstOrNull { it.fileId == fileId } ?: playData.firstOrNull()
        val audioVideoUrl = matched?.fileUrl?.trim().orEmpty()
        if (audioVideoUrl.isBlank()) {
            logger.w(
                TAG,
                "cloud.download.audio.lookup.empty deviceId=$devId fileId=$fileId begin=$beginTime",
            )
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("source_not_found"),
                ),
            )
        }

        logger.i(
            TAG,
            "cloud.download.audio.source.matched deviceId=$devId fileId=$fileId matchedFileId=${matched?.fileId} begin=$beginTime",
        )

        // Throws IllegalArgumentException when the video has no parent directory.
        val parent = requireNotNull(silentMp4.parentFile) { "missing parent dir" }
        // For "clip.mp4" this gives "clip.wav", "clip.mux.tmp.mp4" and later
        // "clip.silent.bak.mp4", all beside the video.
        val baseName = silentMp4.nameWithoutExtension
        val audioWav = File(parent, "$baseName.wav")
        val muxedMp4 = File(parent, "$baseName.mux.tmp.mp4")
        // Leftovers from an earlier attempt are removed before the exporter and muxer write to
        // these paths.
        runCatching { audioWav.delete() }
        runCatching { muxedMp4.delete() }

        if (isCanceled()) return canceledCloudDownloadError()

        val exportRes = cloudDownloadAudioExporter.exportToWav(
            devId,
            audioVideoUrl,
            audioWav.absolutePath,
            isCanceled,
        )
        if (exportRes is CloudMediaOpResult.Failure) {
            // A cancel flag seen here wins over whatever reason the exporter reported.
            if (isCanceled() || exportRes.reason is CloudMediaFailureReason.Canceled) {
                runCatching { audioWav.delete() }
                runCatching { muxedMp4.delete() }
                return canceledCloudDownloadError()
            }
            // Preemption is surfaced as an error rather than a silent fallback.
            if (exportRes.reason is CloudMediaFailureReason.Preempted) {
                runCatching { audioWav.delete() }
                runCatching { muxedMp4.delete() }
                return AppResult.Error(
                    -32001,
                    exportRes.reason.toUiMessage(),
                )
            }
            logger.w(
                TAG,
                "cloud.download.audio.export.failed deviceId=$devId fileId=$fileId reason=${exportRes.reason}",
            )
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("audio_export_failed"),
                ),
            )
        }

        if (isCanceled()) {
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
            return canceledCloudDownloadError()
        }

        val muxRes = cloudDownloadAudioMuxer.muxToMp4(
            silentMp4.absolutePath,
            audioWav.absolutePath,
            muxedMp4.absolutePath,
        )
        // Checked even after a successful mux, so a late cancel discards the muxed output.
        if (isCanceled()) {
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
            return canceledCloudDownloadError()
        }
        if (muxRes is CloudMediaOpResult.Failure) {
            logger.w(
                TAG,
                "cloud.download.audio.mux.failed deviceId=$devId fileId=$fileId reason=${muxRes.reason}",
            )
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("audio_mux_failed"),
                ),
            )
        }

        val backupSilent = File(parent, "$baseName.silent.bak.mp4")
        // Any stale backup is removed first so the rename into it is not blocked by an existing
        // file.
        runCatching { backupSilent.delete() }

        // The swap moves the silent file aside before renaming the muxed file onto its path, so a
        // failed second rename can still put the silent file back.
        val replaced = runCatching {
            if (silentMp4.exists() && !silentMp4.renameTo(backupSilent)) {
                error("backup silent output failed")
            }
            if (!muxedMp4.renameTo(silentMp4)) {
                error("rename mux output failed")
            }
            runCatching { audioWav.delete() }
            if (backupSilent.exists() && !backupSilent.delete()) {
                logger.w(
                    TAG,
                    "cloud.download.audio.backup.cleanup.failed deviceId=$devId fileId=$fileId file=${backupSilent.name}",
                )
            }
        }.onFailure { err ->
            logger.w(
                TAG,
                "cloud.download.audio.replace.failed deviceId=$devId fileId=$fileId",
                err,
            )
            // Restores the silent file only when its path is empty, so a muxed file already
            // renamed into place is never overwritten.
            if (!silentMp4.exists() && backupSilent.exists()) {
                runCatching { backupSilent.renameTo(silentMp4) }
            }
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
        }.isSuccess

        // A cancel seen after the swap still reports canceled, even though the muxed file already
        // sits at the silent file's path.
        if (isCanceled()) {
            runCatching { audioWav.delete() }
            runCatching { muxedMp4.delete() }
            runCatching { backupSilent.delete() }
            return canceledCloudDownloadError()
        }

        if (!replaced) {
            return AppResult.Success(
                CloudDownloadFinalizeResult(
                    silentMp4,
                    "fallback_silent",
                    fallbackAudioExportMessage("replace_failed"),
                ),
            )
        }

        // Stamps the output with the recording start time when one is known.
        val stTime = startLocalMs?.takeIf { it > 0L }
        if (stTime != null) {
            silentMp4.setLastModified(stTime)
            audioWav.setLastModified(stTime)
        }
        return AppResult.Success(
            CloudDownloadFinalizeResult(
                silentMp4,
                "full",
                null,
            ),
        )
    }
}
