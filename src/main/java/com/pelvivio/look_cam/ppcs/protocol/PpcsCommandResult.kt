package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult as PpcsTransportResult

/**
 * Outcome of a maintenance write (time, reboot, IMEI, self-destruct) as the device screens see it:
 * no session ([NotReady]), no reply in time ([Timeout]), or a reply that refused or could not be
 * read ([Erroneous], carrying the text to show).
 */
sealed interface PpcsCommandResult {
    data object Success : PpcsCommandResult
    data object NotReady : PpcsCommandResult
    data object Timeout : PpcsCommandResult
    data class Erroneous(val message: UiText) : PpcsCommandResult
}

internal fun PpcsTransportResult.toWriteResult(): PpcsCommandResult =
    when (this) {
        is PpcsTransportResult.Success -> PpcsCommandResult.Success
        PpcsTransportResult.NotConnected -> PpcsCommandResult.NotReady
        PpcsTransportResult.Timeout -> PpcsCommandResult.Timeout
    }

/** A decoded reply counts only when its state (or result) is 0. */
internal fun PpcsTypedCommandResult<PpcsStateResultResponse>.toWriteResult(): PpcsCommandResult =
    when (this) {
        is PpcsTypedCommandResult.Success ->
            if (value.preferredCode(Int.MIN_VALUE) == 0) PpcsCommandResult.Success
            else PpcsCommandResult.Erroneous(UiText.Resource(R.string.global_operation_failed))
        PpcsTypedCommandResult.NotConnected -> PpcsCommandResult.NotReady
        PpcsTypedCommandResult.Timeout -> PpcsCommandResult.Timeout
        is PpcsTypedCommandResult.DecodeFailed ->
            PpcsCommandResult.Erroneous(UiText.Resource(R.string.global_operation_failed))
    }
