/*
 * Opens a file chooser showing folders and png, webp, ico, jpg or jpeg files. The chosen file's
 * path goes to gameIcon and its name to gameIconText, and Coil loads the file into
 * gameIconImageView as a preview.
 */
package com.alrira.alrira.fragments

import android.net.Uri
import android.view.View
import coil.api.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.alrira.alrira.R
import com.alrira.alrira.utilities.LauncherUtils
import java.io.File

internal class ChooseGameIconClickListener(private val fragment: LauncherFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val supportedIconFileExtensions = arrayOf("png", "webp", "ico", "jpg", "jpeg")
        val chooseGameIconDialog =
            MaterialDialog(v.context).title(R.string.chose_file).negativeButton(R.string.cancel,
                click = { dialog ->
                    dialog.cancel()
                }).positiveButton(R.string.choose)

        // Unlike the game file chooser, this one always starts at the default folder, whatever
        // icon was chosen before.
        val chosenParentFolder = LauncherUtils.getDefaultFolder()
        chooseGameIconDialog.fileChooser(fragment.requireContext(),
            File(chosenParentFolder),
            filter = { file: File ->
                return@fileChooser file.isDirectory || supportedIconFileExtensions.contains(file.extension)
            }) { _, chosenFile ->
            if (chosenFile.isFile) {
                fragment.gameIcon = chosenFile.path
                fragment.gameIconText.setText(chosenFile.name)
                fragment.gameIconImageView.load(Uri.fromFile(chosenFile)) {
                    diskCachePolicy(CachePolicy.ENABLED)
                    crossfade(false)
                    // Rounding uses the chooser dialog's corner radius, or 0 when that radius is
                    // null.
                    transformations(RoundedCornersTransformation(chooseGameIconDialog.cornerRadius ?: 0f))
                    // FILL scales the image so it covers the view in both dimensions.
                    scale(Scale.FILL)
                }
            }
        }.show()
    }
}
