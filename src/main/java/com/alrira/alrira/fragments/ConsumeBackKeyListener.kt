package com.alrira.alrira.fragments

import android.view.KeyEvent
import android.view.View

// Swallows back key events so they are not handled further.
internal object ConsumeBackKeyListener : View.OnKeyListener {
    /**
     * Returning true marks the event consumed, which applies to both the back key's down and up
     * events; every other key returns false and passes on.
     */
    override fun onKey(
        view: View,
        keyCode: Int,
        event: KeyEvent
    ) = event.keyCode == KeyEvent.KEYCODE_BACK
}
