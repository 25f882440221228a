/*
 * Time-sync connect failures go through mapConnectFailure, so they get the same message mapping as
 * other maintenance operations.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

internal fun PpcsDeviceMaintenanceRepository.syncTimeConnectFailure(sessionState: PpcsSessionState): UiText =
    mapConnectFailure(sessionState)
