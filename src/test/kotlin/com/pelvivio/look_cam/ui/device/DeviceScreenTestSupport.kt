package com.pelvivio.look_cam.ui.device

import android.app.Application
import android.os.Looper
import java.time.Duration
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.datasource.device.DevicePrefsLocalDataSource
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.pelvivio.look_cam.ppcs.PpcsAccessChecker
import com.pelvivio.look_cam.ppcs.PpcsAccessResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.repository.device.CachingDeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.LocalDeviceRepository
import com.tencent.mmkv.MMKV
import org.robolectric.Shadows.shadowOf

/** Device repository chain as ServiceLocator joins it (Room/MMKV), without the camera link. */
internal fun deviceRepositoryForTest(app: Application): DeviceRepository {
    MMKV.initialize(app)
    MMKVManager.resetForTest()
    MMKVManager.initialize(app)
    val noStatusChecks = object : PpcsAccessChecker {
        override suspend fun checkAccess(
            virtualDeviceId: String,
            password: String,
            allowWarmSessionReuse: Boolean,
            purpose: PpcsSessionPurpose,
        ): PpcsAccessResult = error("no status check in these tests")
    }
    return CachingDeviceRepository(
        delegate = LocalDeviceRepository(
            localDataSource = DevicePrefsLocalDataSource(app, NoOpLogger),
            ppcsSdk = null,
            accessChecker = noStatusChecks,
            logger = NoOpLogger,
        ),
        logger = NoOpLogger,
    )
}

/**
 * Runs the main looper until [done] holds (view-model work hops to IO and back). The paused
 * looper's clock is moved on with real time, so delay()/withTimeout on the main dispatcher fire.
 */
internal fun idleUntil(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(10)
    }
}
