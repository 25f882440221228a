/*
 * Holds one download task's ids, names, status text, byte progress, optional path or failure
 * message, and timestamps.
 */
package com.pelvivio.look_cam.ui.download

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, and properties with defaults may be absent when
 * decoding.
 */
@Serializable
data class DownloadTaskRecord(
    val taskId: String,
    val sourceType: String,
    val deviceId: String,
    val deviceDisplayName: String,
    val displayName: String,
    val status: String,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val localPath: String? = null,
    val failureMessage: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
