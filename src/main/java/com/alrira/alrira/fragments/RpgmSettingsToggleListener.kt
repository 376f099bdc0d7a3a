/*
 * Click handler that opens or closes the rpgm settings section. Its toggle is a plain ImageView,
 * rotated to 180 when opening and 0 when closing.
 */
package com.alrira.alrira.fragments

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.alrira.alrira.utilities.ScreenUtilies

internal class RpgmSettingsToggleListener(
    private val rpgmSetsLay: LinearLayout,
    private val rpgmSetsBtn: ImageView,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // GONE and INVISIBLE are both treated as closed.
        if (rpgmSetsLay.visibility == View.VISIBLE) {
            ScreenUtilies.rotateView(rpgmSetsBtn, 0F)
            rpgmSetsLay.visibility = View.GONE
        } else {
            ScreenUtilies.rotateView(rpgmSetsBtn, 180F)
            rpgmSetsLay.visibility = View.VISIBLE
        }
    }

}
