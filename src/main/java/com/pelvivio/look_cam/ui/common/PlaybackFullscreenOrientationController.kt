/*
 * Drives fullscreen UI and the activity's requested orientation through caller-supplied getters
 * and setters, so all state lives with the caller. A manual enter locks to sensor landscape. An
 * exit forces user portrait and marks a pending restore. syncFullscreenForOrientation, fed by
 * configuration changes, makes the fullscreen UI follow landscape. Once portrait arrives it also
 * lifts the portrait lock. The short alias methods only delegate.
 */
package com.pelvivio.look_cam.ui.common

import android.content.pm.ActivityInfo
import android.content.res.Configuration

internal class PlaybackFullscreenOrientationController(
    private val canUseFullscreen: () -> Boolean = { true },
    private val isFullscreen: () -> Boolean,
    private val setFullscreenUi: (Boolean, Boolean) -> Unit,
    private val isAutoFullscreenSuppressed: () -> Boolean,
    private val setAutoFullscreenSuppressed: (Boolean) -> Unit,
    private val fullscreenEntrySource: () -> FullscreenEntrySource?,
    private val setFullscreenEntrySource: (FullscreenEntrySource?) -> Unit,
    private val isPendingRestoreUserOrientation: () -> Boolean,
    private val setPendingRestoreUserOrientation: (Boolean) -> Unit,
    private val requestedOrientation: () -> Int,
    private val setRequestedOrientation: (Int) -> Unit
) {
    fun requestEnterFullscreen() {
        if (!canUseFullscreen()) {
            return
        }
        // Clearing suppression and any pending restore lets the landscape configuration that
        // follows keep fullscreen on.
        setAutoFullscreenSuppressed(false)
        setPendingRestoreUserOrientation(false)
        setFullscreenEntrySource(FullscreenEntrySource.ManualButton)
        setFullscreenUi(true, true)
        if (requestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        }
    }

    fun requestExitFullscreen() {
        // When already in portrait with nothing pending, only the UI is hidden and no state
        // changes.
        if (!isFullscreen() &&
            !isPendingRestoreUserOrientation() &&
            requestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        ) {
            setFullscreenUi(false, false)
            return
        }

        // Suppression is set only for sensor-entered fullscreen, so rotating to landscape again
        // will not re-enter it until requestEnterFullscreen or resetForDispose clears the flag.
        setAutoFullscreenSuppressed(fullscreenEntrySource() == FullscreenEntrySource.SensorAuto)
        setPendingRestoreUserOrientation(true)
        setFullscreenEntrySource(null)
        setFullscreenUi(false, true)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
    }

    fun syncFullscreenForOrientation(orientation: Int) {
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        // Records SensorAuto only when landscape turns fullscreen on by itself, not when it was
        // already on.
        if (landscape && !isFullscreen() && canUseFullscreen() && !isAutoFullscreenSuppressed()) {
            setFullscreenEntrySource(FullscreenEntrySource.SensorAuto)
        } else if (!landscape && fullscreenEntrySource() == FullscreenEntrySource.SensorAuto) {
            setFullscreenEntrySource(null)
        }
        val shouldEnterFullscreen = landscape && canUseFullscreen() && !isAutoFullscreenSuppressed()
        setFullscreenUi(shouldEnterFullscreen, false)
        // Example: fullscreen entered by rotating, then exited, means suppression is true, so
        // portrait stays locked; after a manual entry the lock becomes USER and the sensor rotates
        // freely again.
        if (!landscape && isPendingRestoreUserOrientation()) {
            setPendingRestoreUserOrientation(false)
            setRequestedOrientation(
                if (isAutoFullscreenSuppressed()) {
                    ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_USER
                }
            )
        }
    }

    fun enterLandscape() = requestEnterFullscreen()

    fun exitFullscreen() = requestExitFullscreen()

    fun onOrientationChanged(orientation: Int) = syncFullscreenForOrientation(orientation)

    fun release() = resetForDispose()

    fun cancel() = resetForDispose()

    // Clears the flags only and leaves the requested orientation and the UI as they are.
    fun resetForDispose() {
        setPendingRestoreUserOrientation(false)
        setAutoFullscreenSuppressed(false)
        setFullscreenEntrySource(null)
    }
}
