/*
 * Shows the mouse layout only if it is hidden. A tap while it is visible does nothing.
 */
package com.alrira.joipad

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout

class MouseButtonClickListener(private val mouseLay: RelativeLayout, private val mouseBtn: ImageButton): View.OnClickListener {
    override fun onClick(view: View) {
        if (mouseLay.visibility != View.VISIBLE) {
            mouseLay.visibility = View.VISIBLE
            // Draws the button over overlapping siblings in its parent.
            mouseBtn.bringToFront()
            mouseBtn.invalidate()
        }
    }
}
