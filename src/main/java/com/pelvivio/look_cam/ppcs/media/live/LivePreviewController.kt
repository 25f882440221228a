/*
 * Defines the control surface for a camera preview. start opens live video and startPlayback opens
 * a recorded file; both render into the given YuvRenderTarget and report events through a
 * Callback. While a session runs, suspend methods toggle listening and talk, light and LED, adjust
 * image settings, switch streams, control playback, and save recordings or snapshots. stop ends
 * the session.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease

interface LivePreviewController {
    interface Callback {
        fun onConnecting()

        fun onFirstFrame()

        fun onError(reason: LivePreviewFailureReason)

        /**
         * The default forwards to the reason-only overload, so an implementer that overrides just
         * onError(reason) still receives structured errors.
         */
        fun onError(error: LivePreviewError) {
            onError(error.reason)
        }

        /**
         * The playback and device-change hooks default to no-ops, so a callback overrides only the
         * events it needs.
         */
        fun onPlaybackProgress(positionMs: Long, durationMs: Long) = Unit

        fun onPlaybackDisplayTimestamp(timestampMs: Long) = Unit

        fun onPlaybackEnded() = Unit

        fun onBatteryTypeChanged(batteryType: Int) = Unit

        fun onDeviceTypeChanged(devType: String) = Unit
    }

    /**
     * callback has no default but comes after defaulted parameters, so callers that skip
     * preparedSessionLease or allowWarmSessionReuse must pass callback by name.
     */
    fun start(
        config: LivePreviewConfig,
        renderTarget: YuvRenderTarget,
        preparedSessionLease: PpcsSessionLease? = null,
        allowWarmSessionReuse: Boolean = true,
        callback: Callback,
    )

    fun stop()

    fun startPlayback(
        config: PlaybackFileConfig,
        renderTarget: YuvRenderTarget,
        allowWarmSessionReuse: Boolean = true,
        callback: Callback,
    )

    suspend fun setListening(enabled: Boolean): LivePreviewResult<Unit>

    fun isListeningEnabled(): Boolean

    suspend fun startTalking(): LivePreviewResult<Unit>

    suspend fun stopTalking(): LivePreviewResult<Unit>

    suspend fun setLight(enabled: Boolean): LivePreviewResult<Unit>

    suspend fun setLed(enabled: Boolean): LivePreviewResult<Unit>

    suspend fun levelFlip(): LivePreviewResult<Unit>

    suspend fun getDeviceInfo(): LivePreviewResult<LiveDeviceInfo>

    suspend fun getDeviceVideoInfo(): LivePreviewResult<LiveDeviceVideoInfo>

    suspend fun setBrightness(value: Int): LivePreviewResult<Unit>

    suspend fun setSaturation(value: Int): LivePreviewResult<Unit>

    suspend fun verticalFlip(): LivePreviewResult<Unit>

    suspend fun getStreamOptions(): LivePreviewResult<List<LiveStreamOption>>

    suspend fun switchPreviewStream(level: Int, stream: Int): LivePreviewResult<Unit>

    suspend fun pausePreviewForBackground(): LivePreviewResult<Unit>

    suspend fun resumePreviewAfterBackground(): LivePreviewResult<Unit>

    suspend fun openLock(lockPassword: String = "1234", value: Int = 103): LivePreviewResult<Unit>

    suspend fun pausePlayback(): LivePreviewResult<Unit>

    suspend fun resumePlayback(): LivePreviewResult<Unit>

    suspend fun seekPlayback(positionMs: Long): LivePreviewResult<Unit>

    /**
     * Recording and snapshot calls return MediaAssetOpResult<String> rather than
     * LivePreviewResult, so their outcomes are handled through the media asset result type.
     */
    suspend fun startRecording(): MediaAssetOpResult<String>

    suspend fun stopRecording(): MediaAssetOpResult<String>

    suspend fun captureSnapshot(): MediaAssetOpResult<String>
}
