/*
 * Controls playback of encrypted cloud sources into a YUV render target. Start it with a config
 * and callback, then pause, resume, toggle listening or stop it. Snapshot and recording calls
 * suspend and return a MediaAssetOpResult of String.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import com.pelvivio.look_cam.ppcs.media.MediaAssetOpResult
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget

interface CloudEncryptedPlaybackController {
    fun start(config: CloudEncryptedPlaybackConfig, renderTarget: YuvRenderTarget, callback: CloudPlaybackCallback)
    fun setListening(enabled: Boolean)
    fun pause()
    fun resume()
    fun stop()
    suspend fun captureSnapshot(): MediaAssetOpResult<String>
    suspend fun startRecording(): MediaAssetOpResult<String>
    suspend fun stopRecording(): MediaAssetOpResult<String>
}
