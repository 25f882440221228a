/*
 * Maps a PPCS session state to a user-facing message for self-destruct by delegating to
 * mapConnectFailure.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

internal fun PpcsDeviceMaintenanceRepository.selfDestructConnectFailure(state: PpcsSessionState): UiText =
    mapConnectFailure(state = state)
