/*
 * Declares the three suspend device queries used by live preview: device info, video info and
 * stream info. Each returns a PpcsTypedCommandResult, which callers can map with
 * foldLivePreviewCommandResult. Keeping the queries behind an interface lets preview code run
 * against any implementation.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevStreamResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevVideoInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevStreamRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevVideoInfoRequest

internal interface LivePreviewCommandTransport {
    suspend fun getDevInfo(request: PpcsGetDevInfoRequest): PpcsTypedCommandResult<PpcsGetDevInfoResponse>

    suspend fun getDevVideoInfo(
        request: PpcsGetDevVideoInfoRequest,
    ): PpcsTypedCommandResult<PpcsDevVideoInfoResponse>

    suspend fun getDevStream(request: PpcsGetDevStreamRequest): PpcsTypedCommandResult<PpcsDevStreamResponse>
}
