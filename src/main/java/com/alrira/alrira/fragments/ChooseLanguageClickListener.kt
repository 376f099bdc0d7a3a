/*
 * Shows a list of eight language names, saves the matching language code under "language" in
 * Paper, then finishes the activity and starts it again so the choice takes effect.
 */
package com.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.alrira.alrira.R
import io.paperdb.Paper

internal class ChooseLanguageClickListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        MaterialDialog(fragment.requireContext()).show {
            title(R.string.language)
            // The names come from string resources, so they appear in the app's current language,
            // and the third lambda argument is the chosen item's text.
            listItems(items = listOf(fragment.requireContext().resources.getString(R.string.chinese), fragment.requireContext().resources.getString(R.string.english), fragment.requireContext().resources.getString(R.string.german), fragment.requireContext().resources.getString(R.string.hindi), fragment.requireContext().resources.getString(R.string.korean), fragment.requireContext().resources.getString(R.string.spanish), fragment.requireContext().resources.getString(R.string.turkish), fragment.requireContext().resources.getString(R.string.vietnamese))) { _, _, language ->
                Paper.book().write("language", when (language.toString()) {
                    // The choice is matched by comparing its text with the same resource strings
                    // used for the list, so picking the German entry stores "de"; the else branch
                    // stores "en" when no name matches.
                    fragment.requireContext().resources.getString(R.string.chinese) -> "zh"
                    fragment.requireContext().resources.getString(R.string.english) -> "en"
                    fragment.requireContext().resources.getString(R.string.german) -> "de"
                    fragment.requireContext().resources.getString(R.string.hindi) -> "hi"
                    fragment.requireContext().resources.getString(R.string.korean) -> "ko"
                    fragment.requireContext().resources.getString(R.string.spanish) -> "es"
                    fragment.requireContext().resources.getString(R.string.turkish) -> "tr"
                    fragment.requireContext().resources.getString(R.string.vietnamese) -> "vi"
                    else -> "en"
                })
                // The choice is written before the activity restarts, so the relaunched screen can
                // read the new language.
                fragment.requireActivity().finish()
                // Relaunches with the same intent the current activity was started with, keeping
                // its original extras.
                fragment.startActivity(fragment.requireActivity().intent)
            }
        }
    }
}
