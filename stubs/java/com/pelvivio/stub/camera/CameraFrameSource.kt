/*
 * Stand-in for the phone's camera, a device that can't be had here: a plain source of preview
 * frames. Whoever holds a picture (a test, a tool) hands it in with [deliver]; each open reader
 * gets it on the caller's thread. With no frames handed in, the camera shows nothing.
 */
package com.pelvivio.stub.camera

import android.graphics.Bitmap
import java.util.concurrent.CopyOnWriteArrayList

object CameraFrameSource {
    private val readers = CopyOnWriteArrayList<(Bitmap) -> Unit>()

    fun open(reader: (Bitmap) -> Unit) {
        readers += reader
    }

    fun close(reader: (Bitmap) -> Unit) {
        readers -= reader
    }

    fun deliver(frame: Bitmap) {
        readers.forEach { it(frame) }
    }
}
