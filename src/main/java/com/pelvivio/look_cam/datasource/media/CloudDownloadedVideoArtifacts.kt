/*
 * Recognizes downloaded cloud video files by name and deletes them together with files that share
 * their base name. Two checks use the same naming: isLegacyRawMp4 flags a non-empty
 * base-cloud-N.mp4 that has no raw stream file beside it. deleteTargetAndSidecars expands such an
 * mp4 into itself plus every sidecar path, deletes each one that exists, and reports the ones it
 * could not remove.
 */
package com.pelvivio.look_cam.datasource.media

import java.io.File

object CloudDownloadedVideoArtifacts {
    /**
     * Matched against the name without its extension, e.g. cam-cloud-12 matches and cam-cloud-12a
     * does not.
     */
    private val cloudRemuxedMp4NamePattern = Regex("""^.+-cloud-\d+$""", RegexOption.IGNORE_CASE)
    private val legacyRawMp4NamePattern = Regex("""^.+-cloud-\d+\.mp4$""", RegexOption.IGNORE_CASE)

    private val sidecarExtensions = listOf(
        "meta",
        "h264",
        "h265",
        "hevc",
        "264",
        "265",
        "wav",
        "audio.tmp",
        "mux.tmp.mp4",
        "silent.bak.mp4",
        "download",
        "temp",
    )
    private val convertedRawSidecarExtensions = setOf(
        "h264",
        "h265",
        "hevc",
        "264",
        "265",
    )

    fun isLegacyRawMp4(file: File): Boolean {
        // For example, a non-empty cam-cloud-7.mp4 passes this check, and it counts as legacy only
        // if none of cam-cloud-7.h264, .h265, .hevc, .264 or .265 exists in the same directory.
        if (!file.isFile || file.length() <= 0L || !legacyRawMp4NamePattern.matches(file.name)) {
            return false
        }
        val dir = file.parentFile ?: return false
        return convertedRawSidecarExtensions.none { ext ->
            File(dir, "${file.nameWithoutExtension}.$ext").isFile
        }
    }

    fun deleteTargetAndSidecars(target: File): CloudDownloadedVideoDeleteResult {
        val failedTargets = buildList {
            relatedDeleteTargets(target).forEach { file ->
                if (file.exists()) {
                    // A directory that exists counts as a failure because only files are deleted,
                    // and an exception from delete is counted as a failure too.
                    val isDeleted = file.isFile && runCatching { file.delete() }.getOrDefault(false)
                    if (!isDeleted) {
                        add(file)
                    }
                }
            }
        }
        return CloudDownloadedVideoDeleteResult(
            isSuccess = failedTargets.isEmpty(),
            failedFiles = failedTargets,
        )
    }

    private fun relatedDeleteTargets(target: File): List<File> {
        // Non-mp4 targets and mp4s not named like base-cloud-N are deleted alone, without any
        // sidecars.
        if (!target.extension.equals("mp4", ignoreCase = true)) {
            return listOf(target)
        }
        if (!cloudRemuxedMp4NamePattern.matches(target.nameWithoutExtension)) {
            return listOf(target)
        }
        val dir = target.parentFile ?: return listOf(target)

        val safeBase = target.nameWithoutExtension
        val artifacts = sidecarExtensions
            .map { extension -> File(dir, "$safeBase.$extension") }
        // All sidecar candidates are returned once any of them exists
        if (artifacts.none { it.exists() }) {
            return listOf(target)
        }
        return listOf(target) + artifacts
    }
}
