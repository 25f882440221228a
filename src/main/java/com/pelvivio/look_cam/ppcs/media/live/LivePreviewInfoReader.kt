/*
 * Turns three device queries into live preview results: video info, LED and light status, and
 * stream choices. Each public load method builds a new request, waits for the transport's reply
 * and passes the typed result to a private mapper. All three mappers handle failures the same way:
 * NotConnected stays NotConnected, and Timeout or DecodeFailed becomes CommandFailed. A successful
 * reply is checked and reshaped, and content that can't be used becomes InvalidResponse. The
 * reader keeps no state besides the transport, so the load calls may run in any order or more than
 * once.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevStreamResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevVideoInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevStreamRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevVideoInfoRequest

internal class LivePreviewInfoReader(
    private val transport: LivePreviewCommandTransport
) {

    /**
     * Suspends until the transport answers, so it must be called from a coroutine.
     */
    suspend fun loadDeviceVideoInfo(): LivePreviewResult<LiveDeviceVideoInfo> {
        return transport.getDevVideoInfo(PpcsGetDevVideoInfoRequest()).mapDeviceVideoInfo()
    }

    suspend fun loadDeviceInfo(): LivePreviewResult<LiveDeviceInfo> {
        return transport.getDevInfo(PpcsGetDevInfoRequest()).mapDeviceInfo()
    }

    suspend fun loadStreamOptions(): LivePreviewResult<List<LiveStreamOption>> {
        return transport.getDevStream(PpcsGetDevStreamRequest()).mapStreamOptions()
    }

    private fun PpcsTypedCommandResult<PpcsDevVideoInfoResponse>.mapDeviceVideoInfo(): LivePreviewResult<LiveDeviceVideoInfo> {
        return when (this) {
            is PpcsTypedCommandResult.Success -> {
                val data = value
                // Zero is accepted, but any negative value fails the whole reply. For example,
                // brightness 50 with saturation -1 gives Failure(InvalidResponse), not a partial
                // value.
                if (data.brightness < 0 || data.saturation < 0) {
                    LivePreviewResult.Failure(LivePreviewFailureReason.InvalidResponse)
                } else {
                    LivePreviewResult.Success(
                        LiveDeviceVideoInfo(
                            brightness = data.brightness,
                            saturation = data.saturation
                        )
                    )
                }
            }

            PpcsTypedCommandResult.NotConnected -> LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
            // Timeout and DecodeFailed give the same reason, so callers can't tell a device that
            // did not reply from one that sent a reply that could not be decoded.
            PpcsTypedCommandResult.Timeout,
            is PpcsTypedCommandResult.DecodeFailed -> LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
        }
    }

    private fun PpcsTypedCommandResult<PpcsGetDevInfoResponse>.mapDeviceInfo(): LivePreviewResult<LiveDeviceInfo> {
        return when (this) {
            is PpcsTypedCommandResult.Success -> {
                val data = value
                // Statuses the device does not report fall back to 2.
                LivePreviewResult.Success(
                    LiveDeviceInfo(
                        ledStatus = data.ledStatus ?: 2,
                        lightStatus = data.lightStatus ?: 2
                    )
                )
            }

            PpcsTypedCommandResult.NotConnected -> LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
            PpcsTypedCommandResult.Timeout,
            is PpcsTypedCommandResult.DecodeFailed -> LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
        }
    }

    private fun PpcsTypedCommandResult<PpcsDevStreamResponse>.mapStreamOptions(): LivePreviewResult<List<LiveStreamOption>> {
        return when (this) {
            is PpcsTypedCommandResult.Success -> {
                // Options are added in the fixed order main, sub, third, and blank names are
                // skipped, so list positions don't always match stream slots.
                val options = mutableListOf<LiveStreamOption>()
                if (value.mainStream.isNotBlank()) {
                    // The main stream is given 1 and 1. The sub stream below gets 2 and 2, and the
                    // third stream gets 3 but shares the second value 2 with the sub stream.
                    options += LiveStreamOption(value.mainStream, 1, 1)
                }
                if (value.subStream.isNotBlank()) {
                    options += LiveStreamOption(value.subStream, 2, 2)
                }
                if (value.threeStream.isNotBlank()) {
                    options += LiveStreamOption(value.threeStream, 3, 2)
                }
                // With mainStream "a", subStream "" and threeStream " ", only the main option is
                // kept. Only when all three are blank does the call fail with InvalidResponse.
                if (options.isEmpty()) {
                    LivePreviewResult.Failure(LivePreviewFailureReason.InvalidResponse)
                } else {
                    LivePreviewResult.Success(options)
                }
            }

            PpcsTypedCommandResult.NotConnected -> LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected)
            PpcsTypedCommandResult.Timeout,
            is PpcsTypedCommandResult.DecodeFailed -> LivePreviewResult.Failure(LivePreviewFailureReason.CommandFailed)
        }
    }
}
