package com.pelvivio.look_cam.di

import com.pelvivio.look_cam.ui.download.DownloadCompletionTipEvent
import kotlinx.coroutines.flow.Flow

/**
 * Hands MainActivity the download center's completion tips, one event per finished batch.
 */
class DownloadCompletionTipCoordinator(val events: Flow<DownloadCompletionTipEvent>)
