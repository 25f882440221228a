/*
 * Keeps a converted ".legacy.mp4" file beside each source file and tracks whether it is still
 * current through a ".meta" properties sidecar. The sidecar records the source's length and
 * modification time at conversion, plus an audio export status. A caller takes a fingerprint
 * before converting and passes it to write, which records the sidecar only if the source is
 * unchanged. existingConverted later trusts the target only while the recorded values still match
 * the source. delete removes the target, both sidecar names and any leftover temp files.
 */
package com.pelvivio.look_cam.repository.cloud

import android.system.Os
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.Properties
import java.util.UUID

internal object LegacyCloudConversionArtifacts {

    data class SourceFingerprint(
        val length: Long,
        val modified: Long,
    )

    data class ConvertedArtifact(
        val path: String,
        val audioExportStatus: LegacyCloudDownloadAudioExportStatus,
    )

    /**
     * For a source named "clip.bin", the target is "clip.bin.legacy.mp4" in the same directory.
     */
    fun targetFor(source: File): File = File(source.parentFile, "${source.name}.legacy.mp4")

    /**
     * Returns null unless the source is a regular file, so write fails for a missing source.
     */
    fun fingerprint(source: File): SourceFingerprint? {
        if (!source.isFile) return null
        return SourceFingerprint(length = source.length(), modified = source.lastModified())
    }

    /**
     * Needs a non-empty target, a readable sidecar with version "1" or "2", and recorded length
     * and modified values equal to the source's current ones as strings. Any mismatch or read
     * exception yields null.
     */
    fun existingConverted(source: File): ConvertedArtifact? {
        val target = targetFor(source)
        if (!target.isFile || target.length() <= 0L) return null
        val metadata = metadataFor(target)
        if (!metadata.isFile) return null

        val properties = Properties()
        return runCatching {
            FileInputStream(metadata).use { properties.load(it) }
            val version = properties.getProperty("version")
            // These returns exit existingConverted itself, because runCatching is inline.
            if (version != META_VERSION_LEGACY && version != META_VERSION_CURRENT) return null
            if (properties.getProperty(SOURCE_LENGTH) != source.length().toString()) return null
            if (properties.getProperty(SOURCE_MODIFIED) != source.lastModified().toString()) return null
            ConvertedArtifact(
                path = target.absolutePath,
                audioExportStatus = properties.getProperty(AUDIO_EXPORT_STATUS).toAudioExportStatus(),
            )
        }.getOrNull()
    }

    fun existingConvertedPath(source: File): String? = existingConverted(source)?.path

    fun write(
        source: File,
        expected: SourceFingerprint,
        audioExportStatus: LegacyCloudDownloadAudioExportStatus,
    ): Boolean {
        // Compared by data-class equality, so a source changed since the fingerprint was taken
        // writes nothing. The stored values are the expected ones, not re-read ones.
        if (fingerprint(source) != expected) return false
        val target = targetFor(source)
        val metadata = metadataFor(target)
        // The temp file sits in the sidecar's directory and carries a random suffix. Its
        // ".<sidecar name>." prefix and ".tmp" suffix are what delete later matches.
        val tmp = File(metadata.parentFile, ".${metadata.name}.${UUID.randomUUID()}.tmp")
        val properties = Properties().apply {
            setProperty("version", META_VERSION_CURRENT)
            setProperty(SOURCE_LENGTH, expected.length.toString())
            setProperty(SOURCE_MODIFIED, expected.modified.toString())
            setProperty(AUDIO_EXPORT_STATUS, audioExportStatus.toStoredValue())
        }
        // Written to a temp file first and renamed over the metadata file so readers never see a partial file.
        return runCatching {
            FileOutputStream(tmp).use { properties.store(it, null) }
            Os.rename(tmp.absolutePath, metadata.absolutePath)
            true
        }.getOrElse {
            runCatching { tmp.delete() }
            false
        }
    }

    fun delete(source: File): Boolean {
        val target = targetFor(source)
        val metadata = metadataFor(target)
        val legacyMetadata = File(source.parentFile, "${source.name}.meta")
        var success = true
        // Files that do not exist are skipped and do not count as failures.
        listOf(target, metadata, legacyMetadata).forEach { file ->
            if (file.exists()) {
                // The delete is written before "&& success" so it still runs after an earlier
                // failure.
                success = runCatching { file.delete() }.getOrDefault(false) && success
            }
        }
        metadata.parentFile?.listFiles { candidate -> candidate.isTempFileOf(metadata) }?.forEach { temp ->
            success = runCatching { temp.delete() }.getOrDefault(false) && success
        }
        return success
    }

    private fun File.isTempFileOf(base: File): Boolean =
        isFile && name.startsWith(".${base.name}.") && name.endsWith(".tmp")

    private fun metadataFor(target: File): File = File(target.parentFile, "${target.name}.meta")

    /**
     * Matching trims and lowercases with Locale.ROOT, so " FULL " maps to Full. The stored value
     * "unknown" falls to the else branch, which also gives Unknown.
     */
    private fun String?.toAudioExportStatus(): LegacyCloudDownloadAudioExportStatus =
        when (this?.trim()?.lowercase(Locale.ROOT)) {
            "full" -> LegacyCloudDownloadAudioExportStatus.Full
            "fallback_silent" -> LegacyCloudDownloadAudioExportStatus.FallbackSilent
            else -> LegacyCloudDownloadAudioExportStatus.Unknown
        }

    private fun LegacyCloudDownloadAudioExportStatus.toStoredValue(): String = when (this) {
        LegacyCloudDownloadAudioExportStatus.Full -> "full"
        LegacyCloudDownloadAudioExportStatus.FallbackSilent -> "fallback_silent"
        LegacyCloudDownloadAudioExportStatus.Unknown -> "unknown"
    }

    private const val META_SUFFIX = ".meta"
    private const val META_VERSION_LEGACY = "1"
    private const val META_VERSION_CURRENT = "2"
    private const val SOURCE_LENGTH = "source_length"
    private const val SOURCE_MODIFIED = "source_modified"
    private const val AUDIO_EXPORT_STATUS = "audio_export_status"
}
