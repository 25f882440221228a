/*
 * Defines three zoom levels for the playback timeline. Each one pairs a label string resource with
 * a visible span and with minor, medium and label tick spacing, all in seconds. The companion
 * object lists the choices in display order and restores a level from its saved name.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import com.pelvivio.look_cam.R

enum class CloudPlaybackTimelineScale(
    val labelResId: Int,
    val visibleDurationSeconds: Int,
    val minorTickSeconds: Int,
    val mediumTickSeconds: Int,
    val labelTickSeconds: Int
) {
    FiveMinutes(
        labelResId = R.string.cloud_playback_timeline_scale_five_minutes,
        visibleDurationSeconds = 5 * 60,
        minorTickSeconds = 10,
        mediumTickSeconds = 30,
        labelTickSeconds = 60
    ),
    ThirtyMinutes(
        labelResId = R.string.cloud_playback_timeline_scale_thirty_minutes,
        visibleDurationSeconds = 30 * 60,
        minorTickSeconds = 60,
        mediumTickSeconds = 5 * 60,
        labelTickSeconds = 10 * 60
    ),
    TwoHours(
        labelResId = R.string.cloud_playback_timeline_scale_two_hours,
        visibleDurationSeconds = 2 * 60 * 60,
        minorTickSeconds = 5 * 60,
        mediumTickSeconds = 15 * 60,
        labelTickSeconds = 30 * 60
    );

    /**
     * Integer division gives the span on each side of the center, so ThirtyMinutes shows 1800 / 2
     * = 900 seconds either way.
     */
    val halfWindowSeconds: Int
        get() = visibleDurationSeconds / 2

    companion object {
        val default = ThirtyMinutes
        val options = listOf(FiveMinutes, ThirtyMinutes, TwoHours)

        /**
         * A null or unknown name falls back to ThirtyMinutes instead of throwing.
         */
        fun fromName(name: String?): CloudPlaybackTimelineScale {
            return options.firstOrNull { it.name == name } ?: default
        }
    }
}
