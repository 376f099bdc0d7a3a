/*
 * Toggles the gamepad settings section between VISIBLE and GONE on each click. The button is
 * rotated to 180 while the section is open and to 0 when it closes.
 */
package com.alrira.alrira.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alrira.alrira.utilities.ScreenUtilies

internal class GamepadSettingsToggleListener(private val gamepadSetsLay: LinearLayout, private val gamepadSetsBtn: ImageButton) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any state other than VISIBLE is treated as closed.
        if (gamepadSetsLay.visibility == View.VISIBLE) {
            ScreenUtilies.rotateView(gamepadSetsBtn, 0f)
            gamepadSetsLay.visibility = View.GONE
        } else {
            ScreenUtilies.rotateView(gamepadSetsBtn, 180f)
            gamepadSetsLay.visibility = View.VISIBLE
        }
    }
}
