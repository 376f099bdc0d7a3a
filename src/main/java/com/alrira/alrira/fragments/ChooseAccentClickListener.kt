/*
 * Opens a colour chooser for the accent, with a palette picked by whether the fragment's
 * background equals dark; the chosen colour goes to AccentColorSelectedCallback, which reads
 * fragment, grey and light back through this listener.
 */
package com.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.color.colorChooser
import com.alrira.alrira.R

internal class ChooseAccentClickListener(
    internal val fragment: SettingsFragment,
    private val dark: Int,
    private val accentColorsDark: IntArray,
    private val accentColorsLight: IntArray,
    internal val grey: Int,
    internal val light: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        MaterialDialog(fragment.requireContext()).show {
            title(R.string.accent_msg)

            // On a dark background a stored grey accent is preselected as light, undoing the
            // callback's light-to-grey swap so the saved choice is highlighted.
            colorChooser(
                colors = if (fragment.background == dark) accentColorsDark else accentColorsLight,
                initialSelection = if (fragment.background == dark && fragment.accent == grey) light else fragment.accent,
                selection = AccentColorSelectedCallback(this@ChooseAccentClickListener)
            )

            positiveButton(R.string.choose)
        }
    }

}
