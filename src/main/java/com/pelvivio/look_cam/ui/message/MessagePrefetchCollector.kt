/*
 * Serves as the collector for a flow of MessageUiState and passes each emitted state's messages to
 * the image prefetcher, along with the fixed context, lifecycle owner and scope.
 */
package com.pelvivio.look_cam.ui.message

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MessagePrefetchCollector(
    private val imagePrefetcher: MessageImagePrefetcher,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val scope: CoroutineScope,
) : FlowCollector<MessageUiState> {
    /**
     * Runs once per emission, so prefetch receives each new message list in the order it was
     * emitted.
     */
    override suspend fun emit(value: MessageUiState) {
        imagePrefetcher.prefetch(
            context = context,
            lifecycleOwner = lifecycleOwner,
            scope = scope,
            messages = value.messages,
        )
    }
}
