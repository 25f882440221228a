/*
 * Exposes SystemClock.elapsedRealtime, a monotonic clock that includes deep sleep, as a function
 * that can be injected.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import android.os.SystemClock

internal val ElapsedRealtimeProvider: () -> Long = { SystemClock.elapsedRealtime() }
