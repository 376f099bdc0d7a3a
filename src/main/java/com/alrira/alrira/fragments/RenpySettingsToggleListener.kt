/*
 * Shows or hides the renpy settings section on each click. It turns its button through
 * ScreenUtilies.rotateView to 180 on opening and back to 0 on closing.
 */
package com.alrira.alrira.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alrira.alrira.utilities.ScreenUtilies

internal class RenpySettingsToggleListener(
    private val renpySetsLay: LinearLayout,
    private val renpySetsBtn: ImageButton,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Anything other than VISIBLE counts as closed.
        if (renpySetsLay.visibility == View.VISIBLE) {
            ScreenUtilies.rotateView(renpySetsBtn, 0F)
            renpySetsLay.visibility = View.GONE
        } else {
            ScreenUtilies.rotateView(renpySetsBtn, 180F)
            renpySetsLay.visibility = View.VISIBLE
        }
    }

}
