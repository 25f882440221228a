package com.pelvivio.look_cam.ppcs.media.cloud

/**
 * One failed cloud source download. decodedBytes is how much was decoded before the failure; only
 * a retryable failure with nothing decoded is tried again.
 */
internal class CloudDownloadException(
    val responseMessage: String?,
    val retryable: Boolean,
    val decodedBytes: Long,
    val statusCode: Int? = null,
    val errorSnippet: String? = null,
    cause: Throwable? = null,
) : Exception(responseMessage, cause) {

    fun summary(): String = buildString {
        statusCode?.let { append("http=").append(it).append(' ') }
        append(responseMessage.orEmpty())
        errorSnippet?.takeIf { it.isNotBlank() }?.let { append(" body=").append(it) }
    }.trim()

    /** The underlying transport error, if any; HTTP status failures log without a stack. */
    fun throwableForLog(): Throwable? = cause
}

/** A decoded frame kept for snapshots, as planar YUV 4:2:0. */
internal class CloudSnapshotFrame(
    val yuv420p: ByteArray,
    val width: Int,
    val height: Int,
)

/** Everything the recorder needs to start: owner, target file, cached samples and stream format. */
internal data class CloudRecordingBootstrap(
    val ownerId: String,
    val filePath: String,
    val cachedEntries: List<CloudRecordEntry>,
    val firstVideo: CloudRecordEntry.Video,
    val videoType: Int,
    val audioType: Int,
    val sampleRate: Int,
    val width: Int,
    val height: Int,
)
