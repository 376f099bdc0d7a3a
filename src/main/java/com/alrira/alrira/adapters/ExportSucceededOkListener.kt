package com.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Closes the export dialog it was built with, not the dialog passed in.
 */
internal class ExportSucceededOkListener(private val dialog: MaterialDialog) : Function1<MaterialDialog, Unit> {

    override fun invoke(it: MaterialDialog) {
        dialog.dismiss()
    }
}
