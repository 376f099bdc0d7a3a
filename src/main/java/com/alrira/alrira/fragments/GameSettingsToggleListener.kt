/*
 * Click handler that shows or hides the game settings section. It calls ScreenUtilies.rotateView
 * on its button with 180 when opening and 0 when closing.
 */
package com.alrira.alrira.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alrira.alrira.utilities.ScreenUtilies

internal class GameSettingsToggleListener(
    private val gameSetsLay: LinearLayout,
    private val gameSetsBtn: ImageButton,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // GONE and INVISIBLE both count as closed.
        if (gameSetsLay.visibility == View.VISIBLE) {
            ScreenUtilies.rotateView(gameSetsBtn, 0F)
            gameSetsLay.visibility = View.GONE
        } else {
            ScreenUtilies.rotateView(gameSetsBtn, 180F)
            gameSetsLay.visibility = View.VISIBLE
        }
    }

}
