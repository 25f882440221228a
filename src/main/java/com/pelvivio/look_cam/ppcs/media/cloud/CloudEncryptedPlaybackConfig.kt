package com.pelvivio.look_cam.ppcs.media.cloud

/**
 * Defaults: stop when playback ends, listening on, Playback task, no preemption callback, played
 * from the start. [startPositionMs] is a position on the timeline of all sources (a seek).
 */
data class CloudEncryptedPlaybackConfig(
    val virtualDeviceId: String,
    val sources: List<CloudEncryptedPlaybackSource>,
    val stopWhenPlaybackEnds: Boolean = true,
    val listeningEnabled: Boolean = true,
    val nativeTaskKind: CloudCsStreamNativeTaskKind = CloudCsStreamNativeTaskKind.Playback,
    val onNativeLeasePreempted: (() -> Unit)? = null,
    val startPositionMs: Long = 0L,
)
