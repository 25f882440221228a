/*
 * Keeps one PPCS peer session per trimmed virtual device id and runs each session's life: open a
 * route, log in with LoginDev, resolve the work mode, carry commands and events over a per-session
 * command bus, count leases, and close or keep the session warm when the last lease goes. Each
 * device's ManagedSession is created lazily in a map guarded by sessionsLock, and the lifecycle
 * calls (connect, acquire, reconnect, disconnect, lease release, warm expiry) serialize on that
 * session's lifecycleMutex. connectWithinLock is the shared connect path, and every failing step
 * closes the session and sets a failure state. Warm retention keeps an idle logged-in session open
 * under a TTL timer. Timers are armed only while the app is in the background, paused on every
 * foreground switch or command, and re-armed from the stored TTL.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandResult as PpcsWriteResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsSetImeiRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.setImei
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsSelfDestructRequest
import com.pelvivio.look_cam.ppcs.protocol.maintenance.selfDestruct
import com.pelvivio.look_cam.ppcs.protocol.session.appointDev
import com.pelvivio.look_cam.ppcs.protocol.toWriteResult
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevRequest
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse
import com.pelvivio.look_cam.ppcs.protocol.session.healthCheckLoginDev
import com.pelvivio.look_cam.ppcs.protocol.toTypedCmdEvent
import com.pelvivio.look_cam.ppcs.protocol.session.loginDev
import com.pelvivio.look_cam.ppcs.protocol.toLogLabel
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Implements the session, warm-session, app-state and idle-session controller interfaces on one
 * shared session table. projectId is passed to the route resolver as oemId and to the debug check
 * for the Mykj platform. enableWarmSession gates every warm feature and the default keep-alive
 * TTL. blockingDispatcher runs the blocking connector.open and work-mode calls. scope owns the
 * event-bridge, transport-bridge and warm-timer coroutines, and its SupervisorJob stops one failed
 * child from cancelling the others.
 */
class PpcsSessionManagerImpl(
    private val connector: PpcsConnector,
    private val commandExecutor: PpcsCommandExecutor,
    private val workModeResolver: PpcsWorkModeResolver,
    private val idMapper: PpcsDeviceIdMapper,
    private val projectId: Int,
    private val sessionCmdBusFactory: PpcsSessionCmdBusFactory,
    internal val logger: Logger,
    private val connectRestrictionPolicy: PpcsConnectRestrictionPolicy = PpcsConnectRestrictionPolicy.None,
    private val sessionPostLoginAction: PpcsSessionPostLoginAction? = null,
    private val enableWarmSession: Boolean = true,
    private val blockingDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : PpcsSessionManager, PpcsWarmSessionController, PpcsWarmSessionAppStateController, PpcsIdleSessionController {

    /**
     * Keyed by trimmed virtual id. sessionFor creates entries on first lookup, and no code in this
     * class removes them, so a device keeps its ManagedSession, state flows and lease counter
     * across connects.
     */
    private val sessions = mutableMapOf<String, ManagedSession>()
    /**
     * Guards the sessions map in sessionFor and in the foreground and background loops.
     * Per-session fields are guarded by each session's lifecycleMutex instead.
     */
    private val sessionsLock = Any()
    /**
     * Used as an ordered set of ids whose warm close timer is armed. armWarmRetention removes an
     * id and re-inserts it, so the first key is the oldest one armed and is the first that
     * eviction picks. Pausing or clearing removes the id, so a paused session is not a member.
     */
    private val warmSessionLru = LinkedHashMap<String, Unit>()

    /**
     * Starts true, so no warm timer is armed until onAppMovedToBackground runs. Until then retain
     * calls and lease releases only record the TTL.
     */
    @Volatile
    private var appInForeground = true

    /**
     * Looking up the state creates the session if needed, so callers can observe the flow before
     * any connect.
     */
    override fun state(virtualDeviceId: String): StateFlow<PpcsSessionState> = sessionFor(virtualDeviceId).state

    override fun workMode(virtualDeviceId: String): StateFlow<PpcsWorkMode> = sessionFor(virtualDeviceId).workMode

    /**
     * Exposes the session's MutableSharedFlow read-only. Events reach it only while the events
     * bridge started after a successful login is running.
     */
    override fun cmdEvents(virtualDeviceId: String): Flow<PpcsTypedCmdEvent> =
        sessionFor(virtualDeviceId).cmdEvents.asSharedFlow()

    /**
     * Trims the id and puts the trimmed id back into the request, so lastRequest and every log use
     * the same key as the sessions map. Holding lifecycleMutex keeps a concurrent connect, release
     * or expiry off this session.
     */
    override suspend fun connect(request: PpcsSessionConnectRequest): PpcsSessionConnectResult {
        val deviceId = request.virtualDeviceId.trim()
        val session = sessionFor(deviceId)
        return session.lifecycleMutex.withLock {
            connectWithinLock(session, request.copy(virtualDeviceId = deviceId), deviceId)
        }
    }

    /**
     * withLock is inline, so the return inside it exits acquireSession directly, and the mutex is
     * still released by withLock's finally. A StatusCheck goes through its own reuse-or-probe
     * path. Any other purpose connects, possibly reusing a session, and then registers a lease.
     */
    override suspend fun acquireSession(
        request: PpcsSessionConnectRequest,
        purpose: PpcsSessionPurpose
    ): PpcsSessionAcquireResult {
        val deviceId = request.virtualDeviceId.trim()
        val session = sessionFor(deviceId)
        return session.lifecycleMutex.withLock {
            if (purpose == PpcsSessionPurpose.StatusCheck) {
                return acquireStatusCheckSessionWithinLock(session, request.copy(virtualDeviceId = deviceId), deviceId)
            }
            when (val connectResult = connectWithinLock(session, request.copy(virtualDeviceId = deviceId), deviceId)) {
                is PpcsSessionConnectResult.Failure -> PpcsSessionAcquireResult.Failure(connectResult.state)
                is PpcsSessionConnectResult.Success -> buildAcquireSuccess(
                    session = session,
                    deviceId = deviceId,
                    purpose = purpose,
                    connectResult = connectResult
                )
            }
        }
    }

    /**
     * Picks the cheapest way to answer a status check. A live session with a business lease is
     * shared without checks. A session with matching credentials and only StatusCheck leases is
     * also shared. A session with matching credentials and no leases is probed by LoginDev.
     * Anything else reaches the fresh connect at the bottom. A session with different credentials
     * falls through still open, and connectWithinLock replaces it there.
     */
    private suspend fun acquireStatusCheckSessionWithinLock(
        session: ManagedSession,
        request: PpcsSessionConnectRequest,
        deviceId: String
    ): PpcsSessionAcquireResult {
        if (hasReusableLoggedInSessionForStatusCheck(session)) {
            // A non-StatusCheck holder keeps this session logged in and in use, so the check
            // borrows it without comparing password or lanSearch.
            if (hasActiveBusinessLease(session)) {
                val sessionId = session.sessionId
                val activePurposes = session.activePurposesSummary()
                logger.i(
                    tag = "PpcsSessionManager",
                    message = "statusCheck.reuse.active device=$deviceId session=$sessionId purposes=$activePurposes"
                )
                return buildAcquireSuccess(
                    session = session,
                    deviceId = deviceId,
                    purpose = PpcsSessionPurpose.StatusCheck,
                    connectResult = existingSessionSuccess(session = session)
                )
            }
            if (canReuseLoggedInSessionForStatusCheck(session, request)) {
                // Only StatusCheck leases are active here, because the business-lease case
                // returned above. Another check already vouches for the session, so this one
                // shares it.
                if (session.activeLeases.isNotEmpty()) {
                    val sessionId = session.sessionId
                    val activePurposes = session.activePurposesSummary()
                    logger.i(
                        tag = "PpcsSessionManager",
                        message = "statusCheck.reuse.shared device=$deviceId session=$sessionId purposes=$activePurposes"
                    )
                    return buildAcquireSuccess(
                        session = session,
                        deviceId = deviceId,
                        purpose = PpcsSessionPurpose.StatusCheck,
                        connectResult = existingSessionSuccess(session = session)
                    )
                } else {
                    // An unleased session may have gone stale, so LoginDev is sent again over the
                    // existing session before it is reported as usable.
                    val healthState = performStatusHealthCheck(deviceId)
                    if (healthState == PpcsSessionState.LoggedIn) {
                        logger.i(
                            tag = "PpcsSessionManager",
                            message = "statusCheck.health.ok device=$deviceId session=${session.sessionId}"
                        )
                        return buildAcquireSuccess(
                            session = session,
                            deviceId = deviceId,
                            purpose = PpcsSessionPurpose.StatusCheck,
                            connectResult = existingSessionSuccess(session = session, loginDevExecuted = true)
                        )
                    }
                    // A password error is reported as a failure outright. Reconnecting with the
                    // same stored password could not succeed.
                    if (healthState == PpcsSessionState.PasswordError) {
                        logger.w(
                            tag = "PpcsSessionManager",
                            message = "statusCheck.health.passwordError device=$deviceId session=${session.sessionId}"
                        )
                        closeSession(session)
                        session.workMode.value = PpcsWorkMode.Unknown
                        session.state.value = PpcsSessionState.PasswordError
                        return PpcsSessionAcquireResult.Failure(PpcsSessionState.PasswordError)
                    }
                    logger.w(
                        tag = "PpcsSessionManager",
                        message = "statusCheck.health.failed device=$deviceId session=${session.sessionId} action=reconnect state=$healthState"
                    )
                    // Any other probe result, for example Offline after no response, closes the
                    // stale session and drops to the fresh connect below.
                    closeSession(session)
                    session.workMode.value = PpcsWorkMode.Unknown
                    session.state.value = PpcsSessionState.Idle
                }
            }
        }
        // Reuse was ruled out or the session was just closed, so allowWarmSessionReuse=false makes
        // connectWithinLock skip its reuse branch and open a new connector session. A session
        // opened here is marked in buildAcquireSuccess to close when its last StatusCheck lease
        // goes.
        return when (
            val newResult = connectWithinLock(
                session = session,
                request = request.copy(allowWarmSessionReuse = false),
                deviceId = deviceId
            )
        ) {
            is PpcsSessionConnectResult.Failure -> PpcsSessionAcquireResult.Failure(newResult.state)
            is PpcsSessionConnectResult.Success -> buildAcquireSuccess(
                session = session,
                deviceId = deviceId,
                purpose = PpcsSessionPurpose.StatusCheck,
                connectResult = newResult
            )
        }
    }

    /**
     * The caller must hold session.lifecycleMutex. The steps run in order: check the restriction
     * policy, resolve the route, reuse a logged-in session if allowed, otherwise close any old
     * session and open a new one, install the command bus, run LoginDev, resolve the work mode,
     * start the bridges and run the post-login action. Every failure path goes through fail, which
     * closes the session and leaves the flows at Unknown and the failure state.
     */
    private suspend fun connectWithinLock(
        session: ManagedSession,
        request: PpcsSessionConnectRequest,
        deviceId: String
    ): PpcsSessionConnectResult {
        // Recorded before any check, even for attempts that then fail, because reconnect,
        // loginPassword and the status health check read the password and flags from here.
        session.lastRequest = request
        logger.i(
            tag = TAG,
            message = "connect.start device=$deviceId parser=${session.parserId}"
        )
        val rd = idMapper.virtualToReal(deviceId)
        // A non-null state from the policy aborts before any route is chosen. fail also closes any
        // session still open for the device.
        val restrictedState = connectRestrictionPolicy.resolve(virtualDeviceId = deviceId, realDeviceId = rd)
        if (restrictedState != null) {
            return fail(
                session,
                restrictedState,
                "connect.restricted device=$deviceId real=$rd state=$restrictedState"
            )
        }
        val isMykj = rd.isNotBlank() && idMapper.isMykjPlatform(rd)
        // Computed only for the log lines. Whether a route exists is decided by
        // PpcsRouteResolver.resolve alone.
        val forbiddenMykj = isMykj && PpcsRouteResolver.isMykjForbiddenForDebug(projectId)
        logger.i(
            tag = TAG,
            message = "connect.route.inspect device=$deviceId real=$rd isMykj=$isMykj " +
                "forbiddenMykj=$forbiddenMykj lanSearch=${request.lanSearch.toInt()}"
        )
        // A null route means the id cannot be routed, so the result is InvalidId with the session
        // closed.
        val route = PpcsRouteResolver.resolve(
            virtualDeviceId = deviceId,
            deviceIdMapper = idMapper,
            lanSearch = request.lanSearch,
            oemId = projectId
        ) ?: return fail(
            session,
            PpcsSessionState.InvalidId,
            "connect.route.invalid device=$deviceId real=$rd " +
                "isMykj=$isMykj forbiddenMykj=$forbiddenMykj"
        )
        logger.i(
            tag = TAG,
            message = "connect.route.selected device=$deviceId route=${route::class.java.simpleName}"
        )
        // The reuse branch returns at once, without LoginDev or a new bus, and with
        // openedNew=false. A stored TTL means the session was being kept warm, so its close timer
        // is paused now that a caller is using it again.
        if (canReuseLoggedInSession(session, request)) {
            val reusableSessionId = requireNotNull(session.sessionId)
            val reusableLoginResponse = requireNotNull(session.loginResponse)
            session.warmIdleTtlMs?.let {
                pauseWarmRetention(
                    session = session,
                    deviceId = deviceId,
                    reason = "connect.reuse"
                )
            }
            logger.i(
                tag = TAG,
                message = "connect.reuse device=$deviceId session=$reusableSessionId workMode=${session.workMode.value}"
            )
            return PpcsSessionConnectResult.Success(
                sessionId = reusableSessionId,
                workMode = session.workMode.value,
                loginResponse = reusableLoginResponse,
                openedNew = false
            )
        }
        // A session that cannot be reused is closed before the new open, so each device holds at
        // most one connector session.
        session.sessionId?.let { oldSessionId ->
            logger.w(
                tag = TAG,
                message = "connect.replace device=$deviceId oldSession=$oldSessionId"
            )
            closeSession(session)
        }
        session.state.value = PpcsSessionState.Connecting
        // A negative return from connector.open is an error code and is mapped by
        // PpcsSessionErrorMapper. Zero or above is the session id.
        val sessionId = withContext(blockingDispatcher) { connector.open(route) }
        if (sessionId < 0) {
            return fail(
                session,
                PpcsSessionErrorMapper.mapConnectError(sessionId),
                "connect.open.failed device=$deviceId code=$sessionId"
            )
        }
        // The id and route are stored before the state moves to Connected, so a closeSession from
        // any later failure finds and closes this connector session.
        session.sessionId = sessionId
        session.route = route
        session.state.value = PpcsSessionState.Connected
        logger.i(
            tag = TAG,
            message = "connect.open.success device=$deviceId session=$sessionId route=${route::class.java.simpleName}"
        )
        // The bus is created here, before LoginDev. The events and transport bridges start only
        // after login succeeds.
        installCmdBus(session, deviceId, sessionId)

        // 先执行类型化 LoginDev，再按语义结果收口 session 生命周期。
        val loginRequest = buildLoginRequest(request.password)

        // 需明确区分“登录超时”（无响应）和“登录完成但失败”（result 非 0）。
        val tzOffsetHours = TimeUtil.currentTimezoneOffsetHours()
        val loginResult = loginDev(
            virtualDeviceId = deviceId,
            request = loginRequest,
            timezoneHours = tzOffsetHours
        )
        // Any result other than a typed Success, such as a timeout, leaves no login response, and
        // the device is treated as Offline with the session closed.
        val loginResponse = (loginResult as? PpcsTypedCommandResult.Success)?.value ?: return failAndClose(
            session,
            PpcsSessionState.Offline,
            "connect.login.timeout device=$deviceId session=$sessionId"
        )
        // Login result codes map as follows. 0 continues. -2 becomes ConnectOver, -1 becomes
        // PasswordError and 2 becomes Denied. Any other value, for example 1 or 5, becomes
        // Offline. Every non-zero code closes the session.
        when (loginResponse.result) {
            0 -> Unit
            -2 -> return failAndClose(
                session,
                PpcsSessionState.ConnectOver,
                "connect.login.failed device=$deviceId session=$sessionId result=-2"
            )
            -1 -> return failAndClose(
                session,
                PpcsSessionState.PasswordError,
                "connect.login.failed device=$deviceId session=$sessionId result=-1"
            )
            2 -> return failAndClose(
                session,
                PpcsSessionState.Denied,
                "connect.login.failed device=$deviceId session=$sessionId result=2"
            )
            else -> return failAndClose(
                session,
                PpcsSessionState.Offline,
                "connect.login.failed device=$deviceId session=$sessionId result=${loginResponse.result}"
            )
        }

        // The work mode is resolved on blockingDispatcher from the live session id and the route's
        // lanSearch flag.
        val workMode = withContext(blockingDispatcher) {
            workModeResolver.resolve(
                sessionId = sessionId,
                lanSearch = route.lanSearch
            )
        }
        // The events bridge and loginResponse are set before the state turns LoggedIn, so an
        // observer reacting to LoggedIn finds the response stored and events already flowing. The
        // transport bridge then gets the id it should watch.
        startCmdEventsBridge(session)
        session.loginResponse = loginResponse
        session.workMode.value = workMode
        session.state.value = PpcsSessionState.LoggedIn
        startCmdBusTransportBridge(session, requireNotNull(session.cmdBus), deviceId, sessionId)
        logger.i(
            tag = TAG,
            message = "connect.login.success device=$deviceId session=$sessionId workMode=$workMode"
        )
        // Runs after the state is LoggedIn. runPostLoginAction only logs a failure, so the connect
        // still reports Success.
        runPostLoginAction(
            deviceId = deviceId,
            password = request.password,
            session = session,
            purpose = null,
            openedNew = true,
            loginResponse = loginResponse
        )
        return PpcsSessionConnectResult.Success(
            sessionId = sessionId,
            workMode = workMode,
            loginResponse = loginResponse,
            openedNew = true,
            loginDevExecuted = true
        )
    }

    /**
     * Replays the last recorded request with the trimmed id. If no request was ever recorded, it
     * returns Failure with the current state and changes nothing. The request keeps its stored
     * allowWarmSessionReuse flag, so a still-valid session may be reused rather than reopened.
     */
    override suspend fun reconnect(virtualDeviceId: String): PpcsSessionConnectResult {
        val normalizedDeviceId = virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        return session.lifecycleMutex.withLock {
            val request = session.lastRequest?.copy(virtualDeviceId = normalizedDeviceId)
                ?: return PpcsSessionConnectResult.Failure(session.state.value)
            logger.i(
                tag = TAG,
                message = "reconnect.start device=$normalizedDeviceId state=${session.state.value}"
            )
            session.state.value = PpcsSessionState.Reconnecting
            connectWithinLock(session, request, normalizedDeviceId)
        }
    }

    /**
     * Closes the session unconditionally, even with leases active. closeSession clears
     * activeLeases, so those leases' later close calls find no entry and are ignored.
     */
    override suspend fun disconnect(virtualDeviceId: String) {
        val normalizedDeviceId = virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        session.lifecycleMutex.withLock {
            logger.i(
                tag = TAG,
                message = "disconnect.start device=$normalizedDeviceId session=${session.sessionId}"
            )
            closeSession(session)
            session.workMode.value = PpcsWorkMode.Unknown
            session.state.value = PpcsSessionState.Idle
            logger.i(
                tag = TAG,
                message = "disconnect.complete device=$normalizedDeviceId"
            )
        }
    }

    /**
     * Returns true only when it actually closed a session. Active leases are checked before the
     * session id, so a leased session is never torn down here.
     */
    override suspend fun disconnectIfIdle(virtualDeviceId: String): Boolean {
        val normalizedDeviceId = virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        return session.lifecycleMutex.withLock {
            val sessionId = session.sessionId
            if (session.refCount > 0) {
                logger.d(
                    tag = TAG,
                    message = "disconnectIfIdle.skip reason=activeLeases device=$normalizedDeviceId session=${sessionId ?: "-"} " +
                        "refCount=${session.refCount} purposes=${session.activePurposesSummary()}"
                )
                return@withLock false
            }
            if (sessionId == null) {
                logger.d(
                    tag = TAG,
                    message = "disconnectIfIdle.skip reason=noSession device=$normalizedDeviceId"
                )
                return@withLock false
            }

            logger.i(
                tag = TAG,
                message = "disconnectIfIdle.start device=$normalizedDeviceId session=$sessionId"
            )
            closeSession(session)
            session.workMode.value = PpcsWorkMode.Unknown
            session.state.value = PpcsSessionState.Idle
            logger.i(
                tag = TAG,
                message = "disconnectIfIdle.complete device=$normalizedDeviceId session=$sessionId"
            )
            true
        }
    }

    /**
     * Does not take lifecycleMutex. The TTL is stored even in the foreground, so
     * onAppMovedToBackground can arm the timer from it later. Only a live LoggedIn session
     * qualifies.
     */
    override suspend fun retainWarmSession(virtualDeviceId: String, ttlMs: Long) {
        if (!enableWarmSession) {
            logger.d(
                tag = TAG,
                message = "warmSession.retain.skipped reason=disabled device=${virtualDeviceId.trim()}"
            )
            return
        }
        val normalizedDeviceId = virtualDeviceId.trim()
        val session = sessionFor(normalizedDeviceId)
        val sessionId = session.sessionId
        if (sessionId == null || session.state.value != PpcsSessionState.LoggedIn) {
            logger.d(
                tag = TAG,
                message = "warmSession.retain.skipped device=$normalizedDeviceId state=${session.state.value.toLogLabel()} session=${sessionId ?: "-"}"
            )
            return
        }
        session.warmIdleTtlMs = ttlMs
        if (appInForeground) {
            pauseWarmRetention(
                session = session,
                deviceId = normalizedDeviceId,
                reason = "retain.foreground"
            )
            logger.d(
                tag = TAG,
                message = "warmSession.retain.defer device=$normalizedDeviceId session=$sessionId ttlMs=$ttlMs reason=appForeground"
            )
            return
        }
        armWarmRetention(
            session = session,
            deviceId = normalizedDeviceId,
            ttlMs = ttlMs,
            source = WarmRetentionSource.Explicit
        )
    }

    override fun warmSessionsEnabled(): Boolean = enableWarmSession

    /**
     * The flag is set first, so a retain or command that runs during the loop also defers. Pausing
     * keeps each session's warmIdleTtlMs, so the next background switch can re-arm the same TTL.
     * Sessions without an id are skipped inside pauseWarmRetention.
     */
    override fun onAppMovedToForeground() {
        appInForeground = true
        synchronized(sessionsLock) {
            sessions.forEach { (deviceId, session) ->
                pauseWarmRetention(
                    session = session,
                    deviceId = deviceId,
                    reason = "appForeground"
                )
            }
        }
        logger.i(
            tag = TAG,
            message = "warmSession.appForeground size=${warmSessionLru.size}"
        )
    }

    /**
     * Arms a close timer for every unleased, logged-in session. With no stored TTL, the default of
     * 300,000 ms is used when warm sessions are enabled. For example, a session released in the
     * foreground with no explicit retain gets a 300,000 ms timer here. Leased sessions are left
     * alone until their release.
     */
    override fun onAppMovedToBackground() {
        appInForeground = false
        synchronized(sessionsLock) {
            sessions.forEach { (deviceId, session) ->
                if (session.refCount > 0) {
                    logger.d(
                        tag = TAG,
                        message = "warmSession.background.skip reason=activeLeases device=$deviceId session=${session.sessionId ?: "-"} " +
                            "refCount=${session.refCount}"
                    )
                    return@forEach
                }
                // defaultIdleKeepAliveTtlMs returns null when warm sessions are disabled. A null
                // TTL skips the session in the check below.
                val ttlMs = session.warmIdleTtlMs ?: defaultIdleKeepAliveTtlMs()
                if (ttlMs == null ||
                    session.sessionId == null ||
                    session.state.value != PpcsSessionState.LoggedIn
                ) {
                    return@forEach
                }
                armWarmRetention(
                    session = session,
                    deviceId = deviceId,
                    ttlMs = ttlMs,
                    source = WarmRetentionSource.Explicit
                )
            }
        }
        logger.i(
            tag = TAG,
            message = "warmSession.appBackground"
        )
    }

    /**
     * Closes only the sessions whose timer is armed, because only those are in warmSessionLru. A
     * paused session stays open, which means every session after a foreground switch. The keys are
     * copied first because clearWarmRetention and closeSession remove entries from the same map
     * during the loop.
     */
    override fun releaseWarmSessions(reason: String) {
        if (!enableWarmSession) {
            logger.d(
                tag = TAG,
                message = "warmSession.release.skipped reason=disabled request=$reason"
            )
            return
        }
        val deviceIds = warmSessionLru.keys.toList()
        if (deviceIds.isEmpty()) {
            logger.d(
                tag = TAG,
                message = "warmSession.release.skipped reason=$reason size=0"
            )
            return
        }
        logger.i(
            tag = TAG,
            message = "warmSession.release.start reason=$reason size=${deviceIds.size}"
        )
        deviceIds.forEach { deviceId ->
            val session = sessionFor(deviceId)
            val sessionId = session.sessionId
            clearWarmRetention(
                session = session,
                deviceId = deviceId,
                disable = true
            )
            if (sessionId != null) {
                logger.i(
                    tag = TAG,
                    message = "warmSession.release device=$deviceId session=$sessionId reason=$reason"
                )
                closeSession(session)
                session.workMode.value = PpcsWorkMode.Unknown
                session.state.value = PpcsSessionState.Idle
            }
        }
        logger.i(
            tag = TAG,
            message = "warmSession.release.complete reason=$reason"
        )
    }

    /**
     * Sends outside lifecycleMutex and without a lease. The trimmed id is written back so that
     * sendCommandOnSession logs the same key.
     */
    override suspend fun sendCommand(request: PpcsCommandRequest): PpcsCommandResult {
        val deviceId = request.virtualDeviceId.trim()
        val session = sessionFor(deviceId)
        return sendCommandOnSession(
            session = session,
            request = request.copy(virtualDeviceId = deviceId)
        )
    }

    // The maintenance writes carry the password the session logged in with.
    private fun loginPassword(deviceId: String): String = sessionFor(deviceId).lastRequest?.password.orEmpty()

    /**
     * The last field is local wall-clock seconds, the epoch seconds plus the zone offset. For
     * example, 1,000,000 epoch seconds with a 3,600 s offset gives 1,003,600. timezoneHours goes
     * both into the request and to appointDev.
     */
    override suspend fun setBaseTime(virtualDeviceId: String, timezoneHours: Int): PpcsWriteResult {
        val zoneSeconds = TimeUtil.currentTimezoneOffsetSeconds()
        val request = PpcsAppointDevRequest(
            3, loginPassword(virtualDeviceId), timezoneHours, zoneSeconds, System.currentTimeMillis() / 1_000L + zoneSeconds,
        )
        return appointDev(virtualDeviceId.trim(), request, timezoneHours).toWriteResult()
    }

    /**
     * The password comes from the device's last connect request through loginPassword.
     */
    override suspend fun sendAppointDev(virtualDeviceId: String, state: Int): PpcsWriteResult =
        appointDev(virtualDeviceId.trim(), PpcsAppointDevRequest(state, loginPassword(virtualDeviceId))).toWriteResult()

    /**
     * The password is attached in the same way as in sendAppointDev, from the last connect
     * request.
     */
    override suspend fun deleteFormatting(virtualDeviceId: String): PpcsWriteResult =
        selfDestruct(virtualDeviceId.trim(), PpcsSelfDestructRequest(loginPassword(virtualDeviceId))).toWriteResult()

    /**
     * Unlike the other maintenance writes, this request carries no password.
     */
    override suspend fun setImei(virtualDeviceId: String, imei: String): PpcsWriteResult =
        setImei(virtualDeviceId.trim(), PpcsSetImeiRequest(imei)).toWriteResult()

    /**
     * Trims again, so callers with untrimmed ids share an entry. getOrPut under sessionsLock
     * ensures concurrent first lookups get the same instance. The parserId comes from the id:
     * "cam1" gives "cam1-session", and a blank id gives "unknown-session".
     */
    private fun sessionFor(deviceId: String): ManagedSession {
        val normalized = deviceId.trim()
        return synchronized(sessionsLock) {
            sessions.getOrPut(normalized) { ManagedSession("${normalized.ifBlank { "unknown" }}-session") }
        }
    }

    /**
     * A lease is a snapshot of the session at acquire time plus the leaseId key into activeLeases.
     * It is an inner class so that close can reach releaseLease on the owning manager.
     */
    private inner class ManagedSessionLease(
        override val virtualDeviceId: String,
        override val sessionId: Int,
        override val purpose: PpcsSessionPurpose,
        override val workMode: PpcsWorkMode,
        override val loginResponse: PpcsLoginDevResponse,
        override val openedNew: Boolean,
        override val loginDevExecuted: Boolean,
        val leaseId: Long
    ) : PpcsSessionLease {
        private val released = AtomicBoolean(false)

        override suspend fun close() {
            releaseLease(this)
        }

        /**
         * compareAndSet lets only the first close through. A second or concurrent close returns
         * without touching the session.
         */
        fun tryMarkReleased(): Boolean = released.compareAndSet(false, true)
    }

    /**
     * Every failing connect step ends here. It closes the bus, the connector session and all
     * leases, then publishes Unknown and the given failure state.
     */
    private fun fail(
        session: ManagedSession,
        state: PpcsSessionState,
        logMessage: String
    ): PpcsSessionConnectResult.Failure {
        logger.w(
            tag = TAG,
            message = logMessage
        )
        closeSession(session)
        session.workMode.value = PpcsWorkMode.Unknown
        session.state.value = state
        return PpcsSessionConnectResult.Failure(state)
    }

    /**
     * Has the same effect as fail. It is used for the failures after the connector session is
     * open.
     */
    private fun failAndClose(
        session: ManagedSession,
        state: PpcsSessionState,
        logMessage: String
    ): PpcsSessionConnectResult.Failure = fail(session, state, logMessage)
    private fun buildLoginRequest(password: String): PpcsLoginDevRequest {
        return PpcsLoginDevRequest(password = password)
    }

    /**
     * Reuse needs the caller to allow it, plus a live id, the LoggedIn state, a stored login
     * response, and the same password and lanSearch as the recorded request.
     */
    private fun canReuseLoggedInSession(
        session: ManagedSession,
        request: PpcsSessionConnectRequest
    ): Boolean {
        if (!request.allowWarmSessionReuse) {
            return false
        }
        val lastRequest = session.lastRequest ?: return false
        return session.sessionId != null &&
            session.state.value == PpcsSessionState.LoggedIn &&
            session.loginResponse != null &&
            lastRequest.password == request.password &&
            lastRequest.lanSearch == request.lanSearch
    }

    /**
     * Unlike canReuseLoggedInSession, this ignores allowWarmSessionReuse, so a status check can
     * share a session even when the caller disallows warm reuse.
     */
    private fun canReuseLoggedInSessionForStatusCheck(
        session: ManagedSession,
        request: PpcsSessionConnectRequest
    ): Boolean {
        val lastRequest = session.lastRequest ?: return false
        return hasReusableLoggedInSessionForStatusCheck(session) &&
            lastRequest.password == request.password &&
            lastRequest.lanSearch == request.lanSearch
    }

    private fun hasReusableLoggedInSessionForStatusCheck(session: ManagedSession): Boolean {
        return session.sessionId != null &&
            session.state.value == PpcsSessionState.LoggedIn &&
            session.loginResponse != null
    }

    /**
     * True when any active lease has a purpose other than StatusCheck.
     */
    private fun hasActiveBusinessLease(session: ManagedSession): Boolean {
        return session.activeLeases.values.any { purpose ->
            purpose != PpcsSessionPurpose.StatusCheck
        }
    }

    /**
     * Repeats LoginDev over the existing session through healthCheckLoginDev and maps the result
     * codes the same way as connect. A blank stored password returns Offline without sending
     * anything. This method never changes the session state. On success it only refreshes
     * loginResponse and runs the post-login action with purpose StatusCheck, and the caller acts
     * on the returned state.
     */
    private suspend fun performStatusHealthCheck(deviceId: String): PpcsSessionState {
        val session = sessionFor(deviceId)
        val password = session.lastRequest?.password.orEmpty()
        if (password.isBlank()) {
            return PpcsSessionState.Offline
        }
        val loginRequest = buildLoginRequest(password)
        val tzOffsetHours = TimeUtil.currentTimezoneOffsetHours()
        val loginResult = healthCheckLoginDev(
            virtualDeviceId = deviceId,
            request = loginRequest,
            timezoneHours = tzOffsetHours
        )
        val success = (loginResult as? PpcsTypedCommandResult.Success)?.value ?: return PpcsSessionState.Offline
        return when (success.result) {
            0 -> {
                session.loginResponse = success
                runPostLoginAction(
                    deviceId = deviceId,
                    password = password,
                    session = session,
                    purpose = PpcsSessionPurpose.StatusCheck,
                    openedNew = false,
                    loginResponse = success
                )
                PpcsSessionState.LoggedIn
            }

            -2 -> PpcsSessionState.ConnectOver
            -1 -> PpcsSessionState.PasswordError
            2 -> PpcsSessionState.Denied
            else -> PpcsSessionState.Offline
        }
    }

    /**
     * requireNotNull throws if the id or login response is missing. Every caller has already
     * checked hasReusableLoggedInSessionForStatusCheck or canReuseLoggedInSession.
     */
    private fun existingSessionSuccess(
        session: ManagedSession,
        loginDevExecuted: Boolean = false
    ): PpcsSessionConnectResult.Success {
        val reusableSessionId = requireNotNull(session.sessionId)
        return PpcsSessionConnectResult.Success(
            sessionId = reusableSessionId,
            workMode = session.workMode.value,
            loginResponse = requireNotNull(session.loginResponse),
            openedNew = false,
            loginDevExecuted = loginDevExecuted
        )
    }

    /**
     * Does nothing without an action or a live session id. Exceptions from the action are caught
     * and logged, so a failing hook never turns a successful login into a failure. The
     * commandSender sends on this exact ManagedSession rather than looking up the id again.
     */
    private suspend fun runPostLoginAction(
        deviceId: String,
        password: String,
        session: ManagedSession,
        purpose: PpcsSessionPurpose?,
        openedNew: Boolean,
        loginResponse: PpcsLoginDevResponse
    ) {
        val action = sessionPostLoginAction ?: return
        val sessionId = session.sessionId ?: return
        runCatching {
            action.onLoginDevSuccess(
                PpcsSessionPostLoginContext(
                    virtualDeviceId = deviceId,
                    password = password,
                    sessionId = sessionId,
                    purpose = purpose,
                    openedNew = openedNew,
                    loginResponse = loginResponse,
                    commandSender = { request ->
                        sendCommandOnSession(
                            session = session,
                            request = request
                        )
                    }
                )
            )
        }.onFailure { error ->
            logger.w(
                tag = TAG,
                message = "postLoginAction.failed device=$deviceId session=$sessionId purpose=${purpose ?: "Connect"} openedNew=$openedNew",
                throwable = error
            )
        }
    }

    /**
     * Fails fast with NotConnected when no session id exists. A warm timer is paused for the whole
     * command so it cannot expire the session mid-exchange, and it is restored afterwards.
     */
    private suspend fun sendCommandOnSession(
        session: ManagedSession,
        request: PpcsCommandRequest
    ): PpcsCommandResult {
        val deviceId = request.virtualDeviceId.trim()
        val sessionId = session.sessionId ?: run {
            logger.w(
                tag = TAG,
                message = "command.notConnected device=$deviceId waitFor=${request.waitForCmd}"
            )
            return PpcsCommandResult.NotConnected
        }
        val warmIdleTtlMs = session.warmIdleTtlMs
        warmIdleTtlMs?.let {
            pauseWarmRetention(
                session = session,
                deviceId = deviceId,
                reason = "command"
            )
        }
        val result = when {
            // Without a reply to wait for, the command is sent without waiting. A send that
            // returns false, or a missing bus, is reported as Timeout.
            request.waitForCmd.isNullOrBlank() -> {
                logger.d(
                    tag = TAG,
                    message = "command.dispatch device=$deviceId session=$sessionId waitFor=-"
                )
                session.cmdBus?.send(request)?.let { sent ->
                    if (sent) PpcsCommandResult.Success(PpcsCommandResponse()) else PpcsCommandResult.Timeout
                } ?: run {
                    logger.w(
                        tag = TAG,
                        message = "command.noCmdBus device=$deviceId session=$sessionId waitFor=-"
                    )
                    PpcsCommandResult.Timeout
                }
            }

            else -> {
                logger.d(
                    tag = TAG,
                    message = "command.dispatch device=$deviceId session=$sessionId waitFor=${request.waitForCmd}"
                )
                val cmdBus = session.cmdBus
                // When a reply is expected, a null from execute, or a missing bus, is reported as
                // Timeout.
                val response = if (cmdBus == null) {
                    logger.w(
                        tag = TAG,
                        message = "command.noCmdBus device=$deviceId session=$sessionId waitFor=${request.waitForCmd}"
                    )
                    null
                } else {
                    cmdBus.execute(request)
                }
                if (response != null) PpcsCommandResult.Success(response) else PpcsCommandResult.Timeout
            }
        }
        // The timer is restored only if the same session survived the command. If it was closed or
        // replaced meanwhile, its id or state differs and nothing is re-armed.
        if (warmIdleTtlMs != null &&
            session.sessionId == sessionId &&
            session.state.value == PpcsSessionState.LoggedIn
        ) {
            // In the foreground only the TTL is kept, for the next background switch. In the
            // background the full TTL is restarted from now.
            if (appInForeground) {
                session.warmIdleTtlMs = warmIdleTtlMs
                logger.d(
                    tag = TAG,
                    message = "warmSession.extend.defer device=$deviceId session=$sessionId ttlMs=$warmIdleTtlMs reason=appForeground"
                )
            } else {
                armWarmRetention(
                    session = session,
                    deviceId = deviceId,
                    ttlMs = warmIdleTtlMs,
                    source = WarmRetentionSource.Command
                )
            }
        }
        return result
    }

    /**
     * The close-after-check flag becomes true when this StatusCheck opened the session, and once
     * true it stays true for later checks. Any business acquire clears it. For example, a check
     * opens a session (flag true), then a business lease is acquired (flag false), so the last
     * release keeps the session warm instead of closing it. Lease ids are pre-incremented, so the
     * first is 1. refCount mirrors the map size.
     */
    private fun buildAcquireSuccess(
        session: ManagedSession,
        deviceId: String,
        purpose: PpcsSessionPurpose,
        connectResult: PpcsSessionConnectResult.Success
    ): PpcsSessionAcquireResult.Success {
        if (purpose == PpcsSessionPurpose.StatusCheck) {
            session.disconnectWhenStatusCheckRefsDropToZero =
                connectResult.openedNew || session.disconnectWhenStatusCheckRefsDropToZero
        } else {
            session.disconnectWhenStatusCheckRefsDropToZero = false
        }
        val leaseId = ++session.nextLeaseId
        session.activeLeases[leaseId] = purpose
        session.refCount = session.activeLeases.size
        logger.i(
            tag = TAG,
            message = "lease.acquire device=$deviceId session=${connectResult.sessionId} purpose=$purpose " +
                "openedNew=${connectResult.openedNew} refCount=${session.refCount} purposes=${session.activePurposesSummary()}"
        )
        return PpcsSessionAcquireResult.Success(
            lease = ManagedSessionLease(
                virtualDeviceId = deviceId,
                sessionId = connectResult.sessionId,
                purpose = purpose,
                workMode = connectResult.workMode,
                loginResponse = connectResult.loginResponse,
                openedNew = connectResult.openedNew,
                loginDevExecuted = connectResult.loginDevExecuted,
                leaseId = leaseId
            )
        )
    }

    /**
     * Cancels the old bridges before closing the old bus, so no job keeps forwarding from a bus
     * that is gone. Then it creates a bus bound to the new session id.
     */
    private fun installCmdBus(
        session: ManagedSession,
        deviceId: String,
        sessionId: Int
    ) {
        session.cmdEventsBridgeJob?.cancel()
        session.cmdEventsBridgeJob = null
        session.cmdBusTransportBridgeJob?.cancel()
        session.cmdBusTransportBridgeJob = null
        session.cmdBus?.close()
        session.cmdBus = null
        session.cmdBus = sessionCmdBusFactory.create(
            virtualDeviceId = deviceId,
            sessionId = sessionId,
            parserId = session.parserId
        )
        logger.i(
            tag = TAG,
            message = "cmdBus.attach device=$deviceId session=$sessionId parser=${session.parserId}"
        )
    }

    /**
     * Does nothing if a bridge is already running or no bus exists. The job runs in scope until
     * closeSession or installCmdBus cancels it.
     */
    private fun startCmdEventsBridge(session: ManagedSession) {
        if (session.cmdEventsBridgeJob != null) {
            return
        }
        val cmdBus = session.cmdBus ?: return
        // Forward typed events from the command bus into the session's shared flow.
        session.cmdEventsBridgeJob = scope.launch {
            cmdBus.events().collect { event ->
                session.cmdEvents.emit(event.toTypedCmdEvent())
            }
        }
    }

    /**
     * installCmdBus has already cancelled any earlier transport job, so the new one is just stored
     * for later cancellation. The session id is captured so the bridge can tell its session from a
     * replacement.
     */
    private fun startCmdBusTransportBridge(
        session: ManagedSession,
        cmdBus: PpcsSessionCmdBus,
        deviceId: String,
        sessionId: Int
    ) {
        // Write frames queued on the command bus to the device session.
        session.cmdBusTransportBridgeJob = scope.launch {
            // Commands go out through the bus itself; this watches its transport events.
            startCmdBusTransportBridge(bus = cmdBus, session = session, expectedSessionId = sessionId, virtualDeviceId = deviceId)
        }
    }

    /**
     * Tears down in dependency order: the warm timer and LRU entry, the bridges, the bus, and then
     * the connector session. It resets every field, including leases. It leaves the state and
     * workMode flows alone, and every caller sets them next. It takes no lock itself.
     * clearWarmRetention finds the LRU key through lastRequest.
     */
    internal fun closeSession(session: ManagedSession) {
        clearWarmRetention(
            session = session,
            disable = true
        )
        session.cmdEventsBridgeJob?.cancel()
        session.cmdEventsBridgeJob = null
        session.cmdBusTransportBridgeJob?.cancel()
        session.cmdBusTransportBridgeJob = null
        session.cmdBus?.close()
        session.cmdBus = null
        session.sessionId?.let(connector::close)
        session.sessionId = null
        session.loginResponse = null
        session.route = null
        session.disconnectWhenStatusCheckRefsDropToZero = false
        session.activeLeases.clear()
        session.refCount = 0
    }

    /**
     * The released flag is checked outside the mutex, so repeat closes cost nothing. A lease whose
     * id is missing, for example after disconnect or a failed reconnect cleared activeLeases, is
     * ignored. Only when the count reaches zero does the last lease's purpose decide the outcome.
     */
    private suspend fun releaseLease(lease: ManagedSessionLease) {
        if (!lease.tryMarkReleased()) {
            return
        }
        val deviceId = lease.virtualDeviceId.trim()
        val session = sessionFor(deviceId)
        session.lifecycleMutex.withLock {
            val removedPurpose = session.activeLeases.remove(lease.leaseId)
            if (removedPurpose == null) {
                logger.d(
                    tag = TAG,
                    message = "lease.release.ignored device=$deviceId session=${lease.sessionId} purpose=${lease.purpose}"
                )
                return
            }
            session.refCount = session.activeLeases.size
            logger.i(
                tag = TAG,
                message = "lease.release device=$deviceId session=${lease.sessionId} purpose=$removedPurpose " +
                    "refCount=${session.refCount} purposes=${session.activePurposesSummary()}"
            )
            if (session.refCount > 0) {
                return
            }
            // When the last lease is a StatusCheck: a session the check opened is closed.
            // Otherwise a stored TTL keeps it warm. Without a TTL it stays open with no timer, for
            // the next check to reuse.
            if (removedPurpose == PpcsSessionPurpose.StatusCheck) {
                if (session.disconnectWhenStatusCheckRefsDropToZero) {
                    logger.i(
                        tag = TAG,
                        message = "lease.release.disconnect device=$deviceId session=${lease.sessionId} reason=statusCheckComplete"
                    )
                    closeSession(session)
                    session.workMode.value = PpcsWorkMode.Unknown
                    session.state.value = PpcsSessionState.Idle
                } else {
                    val warmTtlMs = session.warmIdleTtlMs
                    if (warmTtlMs != null &&
                        session.sessionId == lease.sessionId &&
                        session.state.value == PpcsSessionState.LoggedIn
                    ) {
                        keepWarmSessionAfterRelease(
                            session = session,
                            deviceId = deviceId,
                            sessionId = lease.sessionId,
                            purpose = removedPurpose,
                            ttlMs = warmTtlMs
                        )
                    } else {
                        logger.d(
                            tag = TAG,
                            message = "lease.release.preserve device=$deviceId session=${lease.sessionId} reason=statusCheckReuse"
                        )
                    }
                }
                return
            }
            // When the last lease is a business lease: a live LoggedIn session is kept warm under
            // its TTL, or under 300,000 ms by default when warm sessions are enabled. With warm
            // sessions disabled and no TTL, the session is closed.
            val warmTtlMs = session.warmIdleTtlMs ?: defaultIdleKeepAliveTtlMs()
            if (warmTtlMs != null &&
                session.sessionId == lease.sessionId &&
                session.state.value == PpcsSessionState.LoggedIn
            ) {
                keepWarmSessionAfterRelease(
                    session = session,
                    deviceId = deviceId,
                    sessionId = lease.sessionId,
                    purpose = removedPurpose,
                    ttlMs = warmTtlMs
                )
            } else {
                // A null id means the session was already closed elsewhere, so only the flows are
                // reset.
                if (session.sessionId == null) {
                    session.workMode.value = PpcsWorkMode.Unknown
                    session.state.value = PpcsSessionState.Idle
                } else {
                    logger.i(
                        tag = TAG,
                        message = "lease.release.disconnect device=$deviceId session=${lease.sessionId} reason=refCountZero"
                    )
                    closeSession(session)
                    session.workMode.value = PpcsWorkMode.Unknown
                    session.state.value = PpcsSessionState.Idle
                }
            }
        }
    }

    /**
     * The TTL is stored in every case. In the foreground the timer stays paused until
     * onAppMovedToBackground arms it, and in the background it is armed now.
     */
    private fun keepWarmSessionAfterRelease(
        session: ManagedSession,
        deviceId: String,
        sessionId: Int,
        purpose: PpcsSessionPurpose,
        ttlMs: Long
    ) {
        session.warmIdleTtlMs = ttlMs
        if (appInForeground) {
            pauseWarmRetention(
                session = session,
                deviceId = deviceId,
                reason = "leaseRelease.foreground"
            )
            logger.d(
                tag = TAG,
                message = "lease.release.keepWarm.defer device=$deviceId session=$sessionId purpose=$purpose ttlMs=$ttlMs"
            )
            return
        }
        armWarmRetention(
            session = session,
            deviceId = deviceId,
            ttlMs = ttlMs,
            source = WarmRetentionSource.Explicit
        )
        logger.d(
            tag = TAG,
            message = "lease.release.keepWarm device=$deviceId session=$sessionId purpose=$purpose ttlMs=$ttlMs"
        )
    }

    /**
     * Needs a live session id and captures it. A timer that fires after the session was replaced
     * then finds a different id in expireWarmSession and does nothing. The previous timer is
     * cancelled first, so each session has at most one pending close. Re-inserting the id marks it
     * as most recently armed before eviction runs.
     */
    private fun armWarmRetention(
        session: ManagedSession,
        deviceId: String,
        ttlMs: Long,
        source: WarmRetentionSource
    ) {
        val sessionId = session.sessionId ?: return
        session.warmIdleTtlMs = ttlMs
        session.warmIdleCloseJob?.cancel()
        session.warmIdleCloseJob = scope.launch {
            // delay can be cancelled, so a pause or clear before the TTL runs out stops the close.
            delay(ttlMs)
            expireWarmSession(
                deviceId = deviceId,
                expectedSessionId = sessionId
            )
        }
        warmSessionLru.remove(deviceId)
        warmSessionLru[deviceId] = Unit
        when (source) {
            WarmRetentionSource.Explicit -> logger.i(
                tag = TAG,
                message = "warmSession.retain device=$deviceId session=$sessionId ttlMs=$ttlMs size=${warmSessionLru.size}"
            )

            WarmRetentionSource.Command -> logger.d(
                tag = TAG,
                message = "warmSession.extend device=$deviceId session=$sessionId ttlMs=$ttlMs"
            )
        }
        evictWarmSessionsIfNeeded(deviceId)
    }

    /**
     * Stops the timer and drops the LRU entry but keeps warmIdleTtlMs, so a later arm can reuse
     * the TTL. Does nothing for a session without an id.
     */
    private fun pauseWarmRetention(
        session: ManagedSession,
        deviceId: String,
        reason: String
    ) {
        val sessionId = session.sessionId ?: return
        session.warmIdleCloseJob?.cancel()
        session.warmIdleCloseJob = null
        warmSessionLru.remove(deviceId)
        logger.d(
            tag = TAG,
            message = "warmSession.pause device=$deviceId session=$sessionId reason=$reason"
        )
    }

    /**
     * The default id comes from lastRequest, because closeSession has no device id. A blank id
     * leaves warmSessionLru untouched. With disable=true the stored TTL is cleared too, so later
     * releases fall back to the default TTL.
     */
    private fun clearWarmRetention(
        session: ManagedSession,
        deviceId: String = session.lastRequest?.virtualDeviceId?.trim().orEmpty(),
        disable: Boolean
    ) {
        session.warmIdleCloseJob?.cancel()
        session.warmIdleCloseJob = null
        if (disable) {
            session.warmIdleTtlMs = null
        }
        if (deviceId.isNotBlank()) {
            warmSessionLru.remove(deviceId)
        }
    }

    /**
     * Runs from the timer coroutine under lifecycleMutex. A stale timer is ignored when the id no
     * longer matches or the TTL was cleared. warmIdleCloseJob is nulled without a cancel because
     * it is the job running this code. A lease taken meanwhile keeps the session and its TTL, and
     * the last release re-arms it.
     */
    internal suspend fun expireWarmSession(
        deviceId: String,
        expectedSessionId: Int
    ) {
        val session = sessionFor(deviceId)
        session.lifecycleMutex.withLock {
            if (session.sessionId != expectedSessionId || session.warmIdleTtlMs == null) {
                return@withLock
            }
            if (session.refCount > 0) {
                session.warmIdleCloseJob = null
                warmSessionLru.remove(deviceId)
                logger.d(
                    tag = TAG,
                    message = "warmSession.expire.skip reason=activeLeases device=$deviceId session=$expectedSessionId " +
                        "refCount=${session.refCount} purposes=${session.activePurposesSummary()}"
                )
                return@withLock
            }
            logger.i(
                tag = TAG,
                message = "warmSession.expire device=$deviceId session=$expectedSessionId"
            )
            closeSession(session)
            session.workMode.value = PpcsWorkMode.Unknown
            session.state.value = PpcsSessionState.Idle
        }
    }

    /**
     * While the LRU is over the cap, it takes the first, oldest-armed id, clears that id's warm
     * state and closes its session. Leases are not checked before closing.
     */
    private fun evictWarmSessionsIfNeeded(excludeDeviceId: String) {
        while (warmSessionLru.size > maxWarmSessionCount()) {
            val evictDeviceId = warmSessionLru.keys.firstOrNull() ?: return
            if (evictDeviceId == excludeDeviceId && warmSessionLru.size <= maxWarmSessionCount()) {
                return
            }
            warmSessionLru.remove(evictDeviceId)
            val session = sessionFor(evictDeviceId)
            val sessionId = session.sessionId
            clearWarmRetention(
                session = session,
                deviceId = evictDeviceId,
                disable = true
            )
            if (sessionId != null) {
                logger.i(
                    tag = TAG,
                    message = "warmSession.evict device=$evictDeviceId session=$sessionId max=${maxWarmSessionCount()}"
                )
                closeSession(session)
                session.workMode.value = PpcsWorkMode.Unknown
                session.state.value = PpcsSessionState.Idle
            }
        }
    }

    /**
     * 300,000 ms is five minutes. A null return makes release and background paths close an idle
     * session or skip it.
     */
    private fun defaultIdleKeepAliveTtlMs(): Long? {
        return if (enableWarmSession) 300_000L else null
    }

    private fun maxWarmSessionCount(): Int = MAX_WARM_SESSION_COUNT

    /**
     * The source changes only the log: Explicit logs warmSession.retain at info level, Command
     * logs warmSession.extend at debug level.
     */
    private enum class WarmRetentionSource {
        Explicit,
        Command
    }

    /**
     * Holds all mutable state for one device. The plain vars are written under lifecycleMutex in
     * the connect, acquire, release and expiry paths. Warm-retention and command paths also write
     * some of them without that mutex.
     */
    internal class ManagedSession(
        val parserId: String
    ) {
        val lifecycleMutex = Mutex()
        val state = MutableStateFlow<PpcsSessionState>(PpcsSessionState.Idle)
        val workMode = MutableStateFlow<PpcsWorkMode>(PpcsWorkMode.Unknown)
        /**
         * With no replay, an event emitted while nobody collects is dropped. Up to 32 events
         * buffer for slow collectors before emit suspends the bridge.
         */
        val cmdEvents = MutableSharedFlow<PpcsTypedCmdEvent>(extraBufferCapacity = 32)
        var sessionId: Int? = null
        var loginResponse: PpcsLoginDevResponse? = null
        var cmdBus: PpcsSessionCmdBus? = null
        var cmdEventsBridgeJob: Job? = null
        var cmdBusTransportBridgeJob: Job? = null
        var lastRequest: PpcsSessionConnectRequest? = null
        var route: PpcsConnectRoute? = null
        /**
         * Always set to activeLeases.size after the map changes, so the two stay in step.
         */
        var refCount: Int = 0
        var warmIdleTtlMs: Long? = null
        var warmIdleCloseJob: Job? = null
        /**
         * Read only when the last lease released is a StatusCheck. It decides between closing the
         * session and keeping it.
         */
        var disconnectWhenStatusCheckRefsDropToZero: Boolean = false
        /**
         * closeSession does not reset it, so lease ids stay unique for this ManagedSession even
         * across reconnects. A lease from an old session can therefore never match a new entry.
         */
        var nextLeaseId: Long = 0L
        /**
         * Maps leaseId to purpose in insertion order. Duplicate purposes are allowed, one entry
         * per lease.
         */
        val activeLeases = linkedMapOf<Long, PpcsSessionPurpose>()

        /**
         * Counts leases by purpose, sorted by purpose name. For example, three StatusCheck leases
         * give "StatusCheck:3", and no leases give "-".
         */
        fun activePurposesSummary(): String {
            if (activeLeases.isEmpty()) {
                return "-"
            }
            return activeLeases.values
                .groupingBy { it }
                .eachCount()
                .entries
                .sortedBy { it.key.toString() }
                .joinToString(separator = ",") { entry -> "${entry.key}:${entry.value}" }
        }
    }

    private companion object {
        const val TAG = "PpcsSessionManager"
        const val MAX_WARM_SESSION_COUNT = Int.MAX_VALUE
    }
}
