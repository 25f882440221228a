/*
 * Base ViewModel that keeps one screen state of type S in a StateFlow and sends one-off UI events
 * through a separate SharedFlow. Subclasses change state with setState, send events with
 * emitEvent, and start work with launchCatching. The exception handler in launchCatching turns an
 * uncaught failure into a generic error toast event, then calls the onUnhandledException hook.
 * Every coroutine runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
package com.pelvivio.look_cam.base.mvvm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.base.R
import com.pelvivio.look_cam.common.ui.UiText
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * MVI-lite ViewModel:
 * - 单一 StateFlow<S> 暴露 UI 状态
 * - 一次性事件用 SharedFlow<UiEvent>
 * - 统一错误处理入口 launchCatching{}
 */
abstract class BaseViewModel<S : Any>(initialState: S) : ViewModel() {

    // region ===== State =====
    private val _uiState = MutableStateFlow(initialState)
    val uiState: StateFlow<S> = _uiState.asStateFlow()

    /**
     * 原子更新 UI 状态
     */
    fun setState(reducer: S.(S) -> S) {
        // update may run the reducer again if another thread changed the state meanwhile, so the
        // reducer should have no side effects; it gets the old state both as receiver and as
        // argument.
        _uiState.update { old -> old.reducer(old) }
    }
    // endregion

    // region ===== One-off Events =====
    /**
     * 说明：
     * - extraBufferCapacity = 1：对突发事件友好
     * - DROP_OLDEST：避免阻塞，优先保留最新
     */
    private val _uiEvent = MutableSharedFlow<UiEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * With replay 0, a late collector sees no past events, and an event sent while nothing is
     * collecting is dropped.
     */
    val uiEvent: SharedFlow<UiEvent> = _uiEvent.asSharedFlow()

    /**
     * 发射一个一次性事件；tryEmit 失败时在 viewModelScope 中挂起发送。
     */
    fun emitEvent(event: UiEvent) {
        // 尝试非阻塞发射；失败再用协程挂起发射
        val tried = _uiEvent.tryEmit(event)
        if (!tried) {
            viewModelScope.launch {
                _uiEvent.emit(event)
            }
        }
    }

    /**
     * 便捷发射多个事件
     */
    protected fun emitEvents(vararg events: UiEvent) {
        events.forEach(::emitEvent)
    }
    // endregion

    // region ===== Structured Concurrency / Error Handling =====
    /**
     * 协程启动器：
     * - 挂 CoroutineExceptionHandler，统一回传错误事件
     */
    protected fun launchCatching(block: suspend () -> Unit): Job {
        // The handler only sees uncaught failures of this root coroutine, not cancellation; the
        // toast is emitted before the subclass hook runs.
        val handler = CoroutineExceptionHandler { _, throwable ->
            // 统一弹 Toast
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.base_error_unknown)))
            // 钩子：子类可覆写做细化处理
            onUnhandledException(throwable)
        }
        return viewModelScope.launch(handler) { block() }
    }

    /**
     * 协程启动器：
     * - 挂 CoroutineExceptionHandler，统一回传错误事件
     * - 调用方可通过 onError 自定义错误处理（例如上报/更新 UI）
     */
    protected fun launchCatching(
        onError: (Throwable) -> Unit,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        val handler = CoroutineExceptionHandler { _, throwable ->
            // 统一弹 Toast
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.base_error_unknown)))
            // onError runs after the toast and before the hook; if it throws, the hook is skipped.
            onError(throwable)
            // 钩子：子类可覆写做细化处理
            onUnhandledException(throwable)
        }
        // The block receives the launched scope, so child coroutines it starts report failures to
        // this same handler.
        return viewModelScope.launch(handler) { block() }
    }

    /**
     * 未捕获异常的统一入口，子类可覆写做上报/细分处理
     */
    protected open fun onUnhandledException(t: Throwable) { /* no-op */ }
    // endregion
}
