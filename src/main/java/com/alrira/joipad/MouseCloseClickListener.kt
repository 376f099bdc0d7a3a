/*
 * Hides the mouse layout as INVISIBLE, so it keeps its space. A tap while it is already hidden
 * changes nothing.
 */
package com.alrira.joipad

import android.view.View
import android.widget.RelativeLayout

class MouseCloseClickListener(private val mouseLay: RelativeLayout): View.OnClickListener {
    override fun onClick(view: View) {
        if (mouseLay.visibility == View.VISIBLE) {
            mouseLay.visibility = View.INVISIBLE
        }
    }
}
