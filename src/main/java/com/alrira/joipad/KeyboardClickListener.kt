/*
 * Toggles between the keyboard layout and the gamepad (action and d-pad) layouts. After any tap,
 * one set is visible and the other is hidden.
 */
package com.alrira.joipad

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

class KeyboardClickListener(private val keyboardLay: LinearLayout, private val actionLay: RelativeLayout, private val joipadDpad: RelativeLayout): View.OnClickListener {
    override fun onClick(view: View) {
        if (keyboardLay.visibility == View.VISIBLE) {
            // INVISIBLE rather than GONE, so hidden layouts keep their space.
            keyboardLay.visibility = View.INVISIBLE
            actionLay.visibility = View.VISIBLE
            joipadDpad.visibility = View.VISIBLE
        } else {
            keyboardLay.visibility = View.VISIBLE
            actionLay.visibility = View.INVISIBLE
            joipadDpad.visibility = View.INVISIBLE
        }
    }
}
