/*
 * Handles a color picked in the accent chooser. It saves the fragment's background and the chosen
 * accent under "theme" with Paper, applies them through ScreenUtilies.setTheme, then posts a
 * restart of MainActivity.
 */
package com.alrira.alrira.fragments

import android.content.Intent
import android.os.Handler
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.utilities.ScreenUtilies
import io.paperdb.Paper

internal class AccentColorSelectedCallback(private val holder: ChooseAccentClickListener) : (MaterialDialog, Int) -> Unit {
    override fun invoke(materialDialog: MaterialDialog, color: Int) {
        // The light accent is replaced by grey
        val clr = if (color == holder.light) holder.grey else color
        // The pair is stored background first and accent second, the same order setTheme takes.
        Paper.book().write("theme", Pair(holder.fragment.background, clr))
        ScreenUtilies.setTheme(holder.fragment.requireActivity(), holder.fragment.background, clr)
        // Restart the main screen so the new theme is applied
        Handler().post {
            val intent = Intent(holder.fragment.requireContext(), MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // Finishing before starting MainActivity replaces the screen with a fresh instance
            // built under the new theme.
            holder.fragment.requireActivity().finish()
            holder.fragment.startActivity(intent)
        }
    }
}
