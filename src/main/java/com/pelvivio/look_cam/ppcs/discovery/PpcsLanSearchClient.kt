/*
 * Shares one LAN device search among every collector of search(). The first collector starts a job
 * that reads raw ids from the data source, converts each with PpcsIdConverter.realToVirtual, drops
 * blank and repeated ids, and publishes the growing list through a StateFlow. Later collectors
 * join that session while its job is active and no stop was requested. Releasing the last
 * collector schedules a delayed stop, or stops at once if a stop was requested. Session
 * bookkeeping is done under sessionLock, and the session's completion deferred closes each
 * collector's flow, either normally or with the ending cause.
 */
package com.pelvivio.look_cam.ppcs.discovery

import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow

/**
 * idleStopGraceMs is how long a session with no collectors keeps searching before it is stopped.
 */
class PpcsLanSearchClient(
    private val dataSource: LanSearchDataSource,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val idleStopGraceMs: Long = 800L,
) {
    // One underlying LAN search shared by all current collectors of search().
    private data class SharedLanSearchSession(
        val results: MutableStateFlow<List<String>>,
        val completion: CompletableDeferred<Throwable?>,
        val collectionJob: Job,
        var collectorCount: Int,
        var stopRequested: Boolean = false,
        var idleStopJob: Job? = null,
    )

    /**
     * The session that new collectors may join; it is cleared when the session is stopped or
     * finishes, so the next search() starts a fresh one.
     */
    private var activeSession: SharedLanSearchSession? = null
    private val sessionLock = Any()

    fun search(): Flow<List<String>> = callbackFlow {
        val session = acquireSession()
        // The completion job may run before the collect job has forwarded the latest value, so
        // lastEmitted lets it resend the final list only when it differs, compared by list
        // equality.
        var lastEmitted: List<String>? = null
        val collectJob = launch {
            session.results.collect { ids ->
                lastEmitted = ids
                trySend(ids)
            }
        }
        val completionJob = launch {
            val error = session.completion.await()
            val finalIds = session.results.value
            if (finalIds != lastEmitted) {
                trySend(finalIds)
            }
            // A null completion means the data source's flow ended normally; any cause, including
            // the cancellation from a stop, is passed to close.
            if (error == null) {
                close()
            } else {
                close(error)
            }
        }

        // Runs when the downstream collector cancels or the channel closes, and hands this
        // collector's share back through releaseSession.
        awaitClose {
            collectJob.cancel()
            completionJob.cancel()
            releaseSession(session)
        }
    }

    fun stop() {
        val sessionToStop = synchronized(sessionLock) {
            val session = activeSession
            if (session == null) {
                null
            } else {
                session.stopRequested = true
                // With collectors still attached, the last release performs the stop.
                if (session.collectorCount == 0) {
                    session.idleStopJob?.cancel()
                    activeSession = null
                    session
                } else {
                    null
                }
            }
        }
        // stopSession runs outside the lock.
        sessionToStop?.let(::stopSession)
    }

    /**
     * Unlike stop(), this detaches the session even while collectors are attached. Failures other
     * than cancellation of the caller are ignored in both waits.
     */
    suspend fun stopAndAwaitIdle() {
        val sessionToStop = synchronized(sessionLock) {
            val session = activeSession
            if (session != null) {
                session.stopRequested = true
                session.idleStopJob?.cancel()
                activeSession = null
            }
            session
        } ?: return

        try {
            dataSource.stopAndAwaitIdle()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
        }
        sessionToStop.collectionJob.cancel()
        try {
            sessionToStop.completion.await()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
        }
    }

    fun close() {
        // Cancels every collection job and pending idle-stop timer launched in this scope.
        scope.cancel()
    }

    private fun acquireSession(): SharedLanSearchSession {
        synchronized(sessionLock) {
            val existing = activeSession
            // A session whose job has ended or that was marked for stopping is never reused; a new
            // one replaces it.
            if (existing != null && existing.collectionJob.isActive && !existing.stopRequested) {
                existing.collectorCount += 1
                existing.stopRequested = false
                existing.idleStopJob?.cancel()
                existing.idleStopJob = null
                return existing
            }

            // The collection job may start before the session object exists, so it waits for it here.
            val sessionRef = CompletableDeferred<SharedLanSearchSession>()
            val results = MutableStateFlow<List<String>>(emptyList())
            // Used only inside the collection job. Example: ids A, B, A give lists [A], then [A,
            // B], and the second A is ignored.
            val seenIds = linkedSetOf<String>()
            val completion = CompletableDeferred<Throwable?>()
            val job = scope.launch {
                try {
                    dataSource.search().collect { deviceId ->
                        val virtualId = PpcsIdConverter.realToVirtual(deviceId).trim()
                        if (virtualId.isNotBlank() && seenIds.add(virtualId)) {
                            // A new list is assigned each time, so the StateFlow sees a changed
                            // value and emits it.
                            results.value = results.value + virtualId
                        }
                    }
                } catch (ce: CancellationException) {
                    val session = sessionRef.await()
                    // CompletableDeferred keeps only its first value, so the cause set here wins
                    // over the one from invokeOnCompletion.
                    completion.complete(ce)
                    finishSession(session)
                    throw ce
                } catch (t: Throwable) {
                    val session = sessionRef.await()
                    completion.complete(t)
                    finishSession(session)
                    throw t
                }
                val session = sessionRef.await()
                completion.complete(null)
                finishSession(session)
            }
            // A job cancelled before it starts never runs its body, so completion is set here too.
            job.invokeOnCompletion { cause -> completion.complete(cause) }
            val session = SharedLanSearchSession(
                results = results,
                completion = completion,
                collectionJob = job,
                collectorCount = 1,
            )
            sessionRef.complete(session)
            activeSession = session
            return session
        }
    }

    private fun releaseSession(session: SharedLanSearchSession) {
        var immediateStop = false
        synchronized(sessionLock) {
            // Guards against the count going below zero if a session is released more often than
            // acquired.
            if (session.collectorCount > 0) {
                session.collectorCount -= 1
            }
            if (session.collectorCount == 0 && session.collectionJob.isActive) {
                session.idleStopJob?.cancel()
                if (session.stopRequested) {
                    if (activeSession === session) {
                        activeSession = null
                    }
                    immediateStop = true
                } else {
                    // Keep the search running briefly so a new collector can reuse it.
                    session.idleStopJob = scope.launch {
                        delay(idleStopGraceMs)
                        stopIdleSession(session)
                    }
                }
            }
        }
        if (immediateStop) {
            stopSession(session)
        }
    }

    private fun stopIdleSession(session: SharedLanSearchSession) {
        var shouldStop = false
        synchronized(sessionLock) {
            // These conditions are checked again because, during the delay, a collector may have
            // joined or the session may have been replaced or finished.
            if (activeSession === session && session.collectorCount == 0 && session.collectionJob.isActive) {
                activeSession = null
                session.idleStopJob = null
                shouldStop = true
            }
        }
        if (shouldStop) {
            stopSession(session)
        }
    }

    /**
     * Called from the collection job when it ends, so that a later search() does not join a
     * finished session.
     */
    private fun finishSession(session: SharedLanSearchSession) {
        synchronized(sessionLock) {
            session.idleStopJob?.cancel()
            if (activeSession === session) {
                activeSession = null
            }
        }
    }

    private fun stopSession(session: SharedLanSearchSession) {
        // A failing data-source stop is swallowed so that the collection job is still cancelled.
        runCatching { dataSource.stop() }
        session.collectionJob.cancel()
    }
}
