/*
 * Converts a legacy stream file into an MP4 at the output path, trying to add an audio track and
 * keeping a silent video when audio cannot be added. The video is remuxed straight into the output
 * path first. Audio is then exported to a WAV temp file and muxed with that video into a second
 * temp MP4, which replaces the silent output. Audio failures other than cancel or preemption still
 * succeed, with FallbackSilent status. Cancellation is checked between stages, and every canceled
 * exit deletes the output.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import java.io.File

class CloudLegacyCsStreamConverterImpl(
    private val cloudVideoRemuxer: CloudVideoRemuxer,
    private val cloudDownloadAudioExporter: CloudDownloadAudioExporter,
    private val cloudDownloadAudioMuxer: CloudDownloadAudioMuxer,
) : CloudLegacyCsStreamConverter {

    override suspend fun convert(
        deviceId: String,
        sourcePath: String,
        outputPath: String,
        isCanceled: () -> Boolean,
    ): CloudMediaOpResult<CloudLegacyCsStreamConversionResult> {
        val sourceFile = File(sourcePath.trim())
        val outputFile = File(outputPath.trim())
        // A missing or empty source, or a blank output path, is rejected before any work and
        // reported under the Remux operation.
        if (!sourceFile.isFile || sourceFile.length() <= 0L || outputFile.path.isBlank()) {
            return CloudMediaOpResult.Failure(
                CloudMediaFailureReason.InvalidInput(CloudMediaOperation.Remux),
            )
        }
        if (isCanceled()) {
            return canceledResult()
        }
        // The silent MP4 is written to the final output path, and the mux step later reads it from
        // there as its video input.
        val videoExportResult = cloudVideoRemuxer.remuxToMp4(
            inputPath = sourceFile.absolutePath,
            outputPath = outputFile.absolutePath,
        )
        if (videoExportResult is CloudMediaOpResult.Failure) {
            return CloudMediaOpResult.Failure(videoExportResult.reason)
        }
        if (isCanceled()) {
            // A cancel after the remux removes the silent output, so a canceled call leaves no
            // output file behind.
            runCatching { outputFile.delete() }
            return canceledResult()
        }
        // Temp names are hidden siblings of the output, so for clip.mp4 the audio file is
        // .clip.mp4.audio.tmp.wav, and renameTo moves files only within that one directory.
        val audioTempFile = File(outputFile.parentFile, ".${outputFile.name}.audio.tmp.wav")
        val muxTempFile = File(outputFile.parentFile, ".${outputFile.name}.mux.tmp.mp4")
        val silentBackupFile = File(outputFile.parentFile, ".${outputFile.name}.silent.bak.mp4")
        // Leftovers from an earlier run at these paths are cleared before the exporters write to
        // them.
        runCatching { audioTempFile.delete() }
        runCatching { muxTempFile.delete() }
        runCatching { silentBackupFile.delete() }

        val audioExportResult = cloudDownloadAudioExporter.exportLocalFileToWav(
            deviceId = deviceId,
            sourcePath = sourceFile.absolutePath,
            outputPath = audioTempFile.absolutePath,
            isCanceled = isCanceled,
        )
        if (audioExportResult is CloudMediaOpResult.Failure) {
            cleanupAudioArtifacts(audioTempFile, muxTempFile, silentBackupFile)
            // Cancellation, seen either through the flag or the failure reason, and preemption
            // both discard the output; any other export failure returns the silent video as a
            // success.
            return when {
                isCanceled() || audioExportResult.reason is CloudMediaFailureReason.Canceled -> {
                    runCatching { outputFile.delete() }
                    canceledResult()
                }

                audioExportResult.reason is CloudMediaFailureReason.Preempted -> {
                    runCatching { outputFile.delete() }
                    CloudMediaOpResult.Failure(audioExportResult.reason)
                }

                else -> silentResult(outputFile)
            }
        }
        if (isCanceled()) {
            cleanupAudioArtifacts(audioTempFile, muxTempFile, silentBackupFile)
            runCatching { outputFile.delete() }
            return canceledResult()
        }
        // The mux writes to a temp file rather than the output, so a failed mux leaves the silent
        // video intact for the fallback.
        val muxResult = cloudDownloadAudioMuxer.muxToMp4(
            videoInputPath = outputFile.absolutePath,
            audioWavPath = audioTempFile.absolutePath,
            outputPath = muxTempFile.absolutePath,
        )
        if (muxResult is CloudMediaOpResult.Failure) {
            cleanupAudioArtifacts(audioTempFile, muxTempFile, silentBackupFile)
            // Only the cancel flag is checked here; any other mux failure falls back to the silent
            // result.
            return when {
                isCanceled() -> {
                    runCatching { outputFile.delete() }
                    canceledResult()
                }

                else -> silentResult(outputFile)
            }
        }
        if (isCanceled()) {
            cleanupAudioArtifacts(audioTempFile, muxTempFile, silentBackupFile)
            runCatching { outputFile.delete() }
            return canceledResult()
        }
        val replaced = replaceSilentOutputWithAudio(
            outputFile = outputFile,
            audioOutputFile = muxTempFile,
            silentBackupFile = silentBackupFile,
        )
        // This runs whether or not the swap worked: on success the backup is already gone, and on
        // failure it has been renamed back where possible.
        cleanupAudioArtifacts(audioTempFile, muxTempFile, silentBackupFile)
        if (isCanceled()) {
            runCatching { outputFile.delete() }
            return canceledResult()
        }
        // False means the muxed file was missing or empty, or a rename failed, and the silent
        // output was left or restored in place.
        if (replaced) {
            return CloudMediaOpResult.Success(
                CloudLegacyCsStreamConversionResult(
                    outputPath = outputFile.absolutePath,
                    audioExportStatus = CloudLegacyCsStreamAudioExportStatus.Full,
                ),
            )
        }
        return silentResult(outputFile)
    }

    private fun silentResult(outputFile: File): CloudMediaOpResult<CloudLegacyCsStreamConversionResult> {
        return CloudMediaOpResult.Success(
            CloudLegacyCsStreamConversionResult(
                outputPath = outputFile.absolutePath,
                audioExportStatus = CloudLegacyCsStreamAudioExportStatus.FallbackSilent,
            ),
        )
    }

    // Swaps the muxed file into place; on failure restores the silent output from its backup.
    private fun replaceSilentOutputWithAudio(
        outputFile: File,
        audioOutputFile: File,
        silentBackupFile: File,
    ): Boolean {
        // An empty or missing muxed file aborts before anything is renamed, so the silent output
        // stays untouched.
        if (!audioOutputFile.isFile || audioOutputFile.length() <= 0L) {
            return false
        }
        return runCatching {
            if (outputFile.exists()) {
                // renameTo reports failure by returning false, so each false is turned into an
                // exception to reach the restore path below.
                if (!outputFile.renameTo(silentBackupFile)) {
                    throw IllegalStateException("backup silent output failed")
                }
            }
            if (!audioOutputFile.renameTo(outputFile)) {
                throw IllegalStateException("replace audio muxed output failed")
            }
            runCatching { silentBackupFile.delete() }
            true
        }.getOrElse {
            // A restore is attempted only when the output path is empty and the backup exists,
            // meaning the backup rename succeeded but the swap did not.
            if (!outputFile.exists() && silentBackupFile.exists()) {
                runCatching { silentBackupFile.renameTo(outputFile) }
            }
            false
        }
    }

    private fun cleanupAudioArtifacts(
        audioTempFile: File,
        muxTempFile: File,
        silentBackupFile: File,
    ) {
        // Each delete is wrapped on its own, so one failure does not skip the other deletes.
        runCatching { audioTempFile.delete() }
        runCatching { muxTempFile.delete() }
        runCatching { silentBackupFile.delete() }
    }

    /**
     * Cancellation at any stage, including the audio steps, is reported under the Remux operation.
     */
    private fun canceledResult(): CloudMediaOpResult.Failure {
        return CloudMediaOpResult.Failure(
            CloudMediaFailureReason.Canceled(CloudMediaOperation.Remux),
        )
    }
}
