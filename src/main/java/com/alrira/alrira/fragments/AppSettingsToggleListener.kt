/*
 * Click handler that shows or hides the app settings section. It passes 180 to
 * ScreenUtilies.rotateView for the button when opening and 0 when closing.
 */
package com.alrira.alrira.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alrira.alrira.utilities.ScreenUtilies

internal class AppSettingsToggleListener(private val appSetsLay: LinearLayout, private val appSetsBtn: ImageButton) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Anything but VISIBLE counts as closed.
        if (appSetsLay.visibility == View.VISIBLE) {
            ScreenUtilies.rotateView(appSetsBtn, 0f)
            appSetsLay.visibility = View.GONE
        } else {
            ScreenUtilies.rotateView(appSetsBtn, 180f)
            appSetsLay.visibility = View.VISIBLE
        }
    }
}
