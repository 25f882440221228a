/*
 * Holds one segment's time texts and derives its seconds of day. An unparsed begin becomes 0, an
 * unparsed end becomes the begin, and an end earlier than the begin becomes 86,400.
 */
package com.pelvivio.look_cam.ui.cloud.playback

data class CloudPlaybackSegmentUi(
    val timeBegin: String,
    val timeEnd: String,
    val beginSecond: Int = parseSecondOfDay(timeBegin) ?: 0,
    val endSecond: Int = (parseSecondOfDay(timeEnd) ?: beginSecond).let { end ->
        if (end < beginSecond) 24 * 60 * 60 else end
    },
) {
    val label: String
        get() = "$timeBegin-$timeEnd"
}
