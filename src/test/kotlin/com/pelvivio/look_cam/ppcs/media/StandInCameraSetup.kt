/*
 * Builds the SDK and session manager for the media tests with the same arguments the app's wiring
 * uses, after pointing the camera at a given SD folder and a given id=password list. The system
 * properties are set in init, which runs before the property initializers that follow it, so they
 * are in place when the SDK and manager are created. The properties are global to the JVM, so the
 * most recent setup decides which cameras and folder every later session sees.
 */
package com.pelvivio.look_cam.ppcs.media

import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl
import com.pelvivio.look_cam.ppcs.session.DefaultPpcsDeviceIdMapper
import com.pelvivio.look_cam.ppcs.session.PpcsAutoTimeSyncPostLoginAction
import com.pelvivio.look_cam.ppcs.session.PpcsCommandExecutorImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSdkConnector
import com.pelvivio.look_cam.ppcs.session.PpcsSessionCmdBusFactoryImpl
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManagerImpl
import com.pelvivio.look_cam.ppcs.session.PpcsWorkModeResolverImpl
import java.io.File

/** The SDK and session manager built with ServiceLocator's arguments, against the stand-in camera. */
internal class StandInCameraSetup(sdFolder: File, cameras: String) {
    init {
        System.setProperty("lookcam.camera.ids", cameras)
        System.setProperty("lookcam.camera.sd", sdFolder.path)
    }

    /**
     * Exposed because LivePreviewControllerImpl needs the same SDK that the manager's connector
     * wraps.
     */
    val sdk = PpcsSdkImpl(logger = NoOpLogger, projectId = 1)
    /**
     * Shared by the manager and its command bus factory, as in the app's wiring.
     */
    private val executor = PpcsCommandExecutorImpl(NoOpLogger)
    /**
     * enableWarmSession = true matches the app's setting, so tests run with warm sessions the way
     * the app does.
     */
    val manager = PpcsSessionManagerImpl(
        connector = PpcsSdkConnector(NoOpLogger, sdk),
        commandExecutor = executor,
        workModeResolver = PpcsWorkModeResolverImpl(ApplicationProvider.getApplicationContext()),
        idMapper = DefaultPpcsDeviceIdMapper,
        projectId = 1,
        sessionCmdBusFactory = PpcsSessionCmdBusFactoryImpl(NoOpLogger, executor),
        logger = NoOpLogger,
        sessionPostLoginAction = PpcsAutoTimeSyncPostLoginAction(NoOpLogger),
        enableWarmSession = true,
    )
}
