package com.pelvivio.look_cam.ppcs.session

/** 把 CmdBus 的原始事件转成 typed 命令事件，发到 session.cmdEvents */
private suspend fun startCmdEventsBridge(bus: PpcsSessionCmdBus, session: PpcsSessionManagerImpl.ManagedSession) {
    // Suspends until the events flow ends or the caller is cancelled.
    bus.events().collect(CmdEventsCollector(session))
}
