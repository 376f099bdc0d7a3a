/*
 * Opens a color chooser over backgroundColors with the current background preselected. A pick
 * saves the new background with the unchanged accent under "theme", applies it and restarts
 * MainActivity.
 */
package com.alrira.alrira.fragments

import android.content.Intent
import android.os.Handler
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.color.colorChooser
import com.alrira.alrira.R
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.utilities.ScreenUtilies
import io.paperdb.Paper

internal class ChooseBackgroundClickListener(private val fragment: SettingsFragment, private val backgroundColors: IntArray) : View.OnClickListener {
    override fun onClick(view: View?) {
        MaterialDialog(fragment.requireContext()).show {
            title(R.string.background_msg)
            colorChooser(backgroundColors, initialSelection = fragment.background) { _, color ->
                Paper.book().write("theme", Pair(color, fragment.accent))
                ScreenUtilies.setTheme(fragment.requireActivity(), color, fragment.accent)
                // Restart the main screen so the new theme is applied
                Handler().post {
                    val intent = Intent(fragment.requireContext(), MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    // Finishing first and then starting MainActivity with CLEAR_TOP replaces the
                    // current screen with one built under the new theme.
                    fragment.requireActivity().finish()
                    fragment.startActivity(intent)
                }
            }
            positiveButton(R.string.choose)
        }
    }
}
