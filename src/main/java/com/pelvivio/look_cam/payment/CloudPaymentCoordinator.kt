package com.pelvivio.look_cam.payment

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the latest WeChat pay result in a StateFlow. Each dispatch stamps a new, increasing
 * sequence, so two results with the same errCode are still unequal values and both reach
 * collectors. A consumer clears the result by passing back the sequence it handled.
 */
object CloudPaymentCoordinator {
    private val sequence = AtomicLong(0L)
    private val _weChatPayResult = MutableStateFlow<WeChatPayResult?>(null)
    val weChatPayResult: StateFlow<WeChatPayResult?> = _weChatPayResult.asStateFlow()

    fun dispatchWeChatPayResult(errCode: Int) {
        _weChatPayResult.value = WeChatPayResult(
            sequence = sequence.incrementAndGet(),
            errCode = errCode
        )
    }

    fun consumeWeChatPayResult(sequence: Long) {
        val result = _weChatPayResult.value
        // Clears only when the sequences match, so a late consume for sequence 3 cannot wipe a
        // newer result 4.
        if (result != null && result.sequence == sequence) {
            _weChatPayResult.value = null
        }
    }
}
