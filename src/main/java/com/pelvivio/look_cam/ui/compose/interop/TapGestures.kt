package com.pelvivio.look_cam.ui.compose.interop

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Binds tap gestures to a legacy video view: a single tap fires only once it cannot become a double
 * tap; [onLongPress] is optional. Binding again replaces the previous listeners.
 */
@SuppressLint("ClickableViewAccessibility")
fun bindSingleAndDoubleTapGestures(
    videoView: View,
    onSingleTap: () -> Unit,
    onDoubleTap: () -> Unit,
    onLongPress: (() -> Unit)? = null,
) {
    val detector = GestureDetector(videoView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleTap()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            onLongPress?.invoke()
        }
    })
    detector.setIsLongpressEnabled(onLongPress != null)
    videoView.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
}

/** Receiver form of [bindSingleAndDoubleTapGestures] for use inside `apply {}` on the view. */
fun View.bindSingleAndDoubleTapGestures(
    onSingleTap: () -> Unit,
    onDoubleTap: () -> Unit,
    onLongPress: (() -> Unit)? = null,
) = bindSingleAndDoubleTapGestures(this, onSingleTap, onDoubleTap, onLongPress)
