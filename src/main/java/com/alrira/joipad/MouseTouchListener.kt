package com.alrira.joipad

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

/**
 * Feeds every touch on the mouse layer to the gesture detector, which turns taps and long presses
 * into clicks.
 */
class MouseTouchListener(private val gestureDetector: GestureDetectorCompat): View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(motionEvent)
        // Always true: the detector's onDown answers false, and without the DOWN the layer would
        // get no UP, so no single tap would ever be seen.
        return true
    }
}
