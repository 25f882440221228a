/*
 * Collects the view model's uiState and feeds each emitted state into MessagePrefetchCollector, so
 * image prefetching follows the message list as it changes.
 */
package com.pelvivio.look_cam.ui.message

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope

internal class MessageUiStatePrefetch(
    private val viewModel: MessageViewModel,
    private val imagePrefetcher: MessageImagePrefetcher,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
) {
    /**
     * Suspends for as long as uiState collection lasts, and the scope passed in is handed to the
     * prefetcher for each state.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.uiState.collect(
            MessagePrefetchCollector(
                imagePrefetcher = imagePrefetcher,
                context = context,
                lifecycleOwner = lifecycleOwner,
                scope = scope,
            )
        )
    }
}
