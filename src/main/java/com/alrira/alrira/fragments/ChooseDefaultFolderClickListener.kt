/*
 * Lets the user pick or create a folder, starting at defFolder, and writes its absolute path back
 * to defFolder.
 */
package com.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.files.selectedFolder
import com.alrira.alrira.R
import java.io.File

internal class ChooseDefaultFolderClickListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        MaterialDialog(fragment.requireContext()).show {
            title(R.string.choose_folder)
            // The chooser's own callback does nothing; the choice is read when the positive button
            // is pressed instead.
            folderChooser(fragment.requireContext(), File(fragment.defFolder), allowFolderCreation = true) { _, _ -> }
            positiveButton(click = {
                val folder = it.selectedFolder()
                if (folder != null) {
                    // With nothing selected, defFolder stays as it was.
                    fragment.defFolder = folder.absolutePath
                }
            })
        }
    }
}
