/*
 * Wraps a DeviceViewModel as a one-argument function of Throwable, so invoking it forwards the
 * throwable to that view model's onUnhandledException.
 */
package com.pelvivio.look_cam.ui.device

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class UnhandledExceptionCallback(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        DeviceViewModel::class.java,
        "onUnhandledException",
        "onUnhandledException(Ljava/lang/Throwable;)V",
        0
    ),
    Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        (receiver as DeviceViewModel).onUnhandledException(p1)
    }
}
