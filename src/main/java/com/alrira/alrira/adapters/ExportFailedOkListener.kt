/*
 * OK-button callback that closes the dialog given at construction, not the one passed in.
 */
package com.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

internal class ExportFailedOkListener(private val dialog: MaterialDialog) : (MaterialDialog) -> Unit {

    override fun invoke(buttonDialog: MaterialDialog) {
        dialog.dismiss()
    }
}
