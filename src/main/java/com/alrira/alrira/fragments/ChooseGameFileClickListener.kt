/*
 * Opens a file chooser that shows only folders and files ending in exe, html, sh or py. The chosen
 * file's path goes to gameFile and its name to gameFileText.
 */
package com.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.alrira.alrira.R
import com.alrira.alrira.utilities.LauncherUtils
import java.io.File

internal class ChooseGameFileClickListener(private val fragment: LauncherFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val supportedFileExtensions = arrayOf("exe", "html", "sh", "py")
        val chooseGameFileDialog =
            MaterialDialog(v.context).title(R.string.chose_file)
                .negativeButton(R.string.cancel, click = { dialog ->
                    dialog.cancel()
                }).positiveButton(R.string.choose)

        // The dialog starts in the folder of the previous choice, else in the default folder. For
        // example, a gameFile of /sdcard/Games/a.exe opens /sdcard/Games.
        val chosenParentFolder = when {
            fragment.gameFile.isNotBlank() -> File(fragment.gameFile).parent
            else -> LauncherUtils.getDefaultFolder()
        }
        chooseGameFileDialog.fileChooser(fragment.requireContext(),
            File(chosenParentFolder),
            filter = { file: File ->
                return@fileChooser file.isDirectory || supportedFileExtensions.contains(file.extension)
            }) { _, chosenFile ->
            if (chosenFile.isFile) {
                // Only a regular file is taken; picking a folder leaves gameFile unchanged.
                fragment.gameFile = chosenFile.path
                fragment.gameFileText.setText(chosenFile.name)
            }
        }.show()
    }
}
