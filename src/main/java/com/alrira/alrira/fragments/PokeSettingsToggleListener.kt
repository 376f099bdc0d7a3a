/*
 * Click handler that opens or closes the poke settings section, passing 180 or 0 respectively to
 * ScreenUtilies.rotateView for its button.
 */
package com.alrira.alrira.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alrira.alrira.utilities.ScreenUtilies

internal class PokeSettingsToggleListener(private val pokeSetsLay: LinearLayout, private val pokeSetsBtn: ImageButton) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A GONE or INVISIBLE section counts as closed.
        if (pokeSetsLay.visibility == View.VISIBLE) {
            ScreenUtilies.rotateView(pokeSetsBtn, 0f)
            pokeSetsLay.visibility = View.GONE
        } else {
            ScreenUtilies.rotateView(pokeSetsBtn, 180f)
            pokeSetsLay.visibility = View.VISIBLE
        }
    }
}
