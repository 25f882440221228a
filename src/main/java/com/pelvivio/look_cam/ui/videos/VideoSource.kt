/*
 * Tells apart the two places a video item comes from: Sd or Local.
 */
package com.pelvivio.look_cam.ui.videos

enum class VideoSource { Sd, Local }
