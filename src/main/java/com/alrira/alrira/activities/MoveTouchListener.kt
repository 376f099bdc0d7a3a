/*
 * Reports only move events as consumed, leaving other touch actions to the view's own handling.
 */
package com.alrira.alrira.activities

import android.view.MotionEvent
import android.view.View

object MoveTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        return event.action == MotionEvent.ACTION_MOVE
    }
}
