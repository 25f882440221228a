package com.pelvivio.dialog.api

/**
 * 瞬时提示类黑吐司的可见时长。
 *
 * - **Short**：短暂提示
 * - **Long**：长一点的提示
 * - **Indefinite**：不主动隐藏
 */
enum class EphemeralDuration {
    Short,
    Long,
    Indefinite,
}
