/*
 * Releases an object by choosing the cleanup call that fits its runtime type: close, recycle,
 * release, or an orderly executor shutdown; m_4 dispatches, and unsupported values reach m$1,
 * which throws IllegalArgumentException.
 */
package kotlin

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

public object `UByte$$ExternalSyntheticBackport0` {
    /**
     * Builds an immutable one-element set; java.util.Set.of throws NullPointerException when o is
     * null.
     */
    @JvmStatic
    public fun m(o: Any?): Set<Any?> = java.util.Set.of(o)

    @JvmStatic
    public fun m_4(o: Any?) {
        // The first matching branch wins, so anything AutoCloseable is closed there; null and
        // unmatched types end in m$1.
        when (o) {
            is java.lang.AutoCloseable -> o.close()
            is ExecutorService -> m(o)
            is TypedArray -> o.recycle()
            is MediaMetadataRetriever -> o.release()
            is MediaDrm -> o.release()
            else -> `m$1`(o)
        }
    }

    @JvmStatic
    public fun m(service: ExecutorService) {
        // The common pool is left untouched, so the call returns at once for it.
        if (service !== ForkJoinPool.commonPool()) {
            var terminated = service.isTerminated
            if (!terminated) {
                service.shutdown()
                var interrupted = false
                while (!terminated) {
                    try {
                        terminated = service.awaitTermination(1, TimeUnit.DAYS)
                    } catch (e: InterruptedException) {
                        // Force shutdown on the first interrupt, but keep waiting for termination
                        if (!interrupted) {
                            service.shutdownNow()
                            interrupted = true
                        }
                    }
                }
                // Catching InterruptedException cleared the thread's interrupt flag, so it is set
                // again for callers.
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    @JvmStatic
    public fun `m$1`(o: Any?) {
        throw IllegalArgumentException()
    }
}
