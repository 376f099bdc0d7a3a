/*
 * Button callback that closes the dialog held since construction rather than the one it receives.
 */
package com.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

internal class PatchDoneOkListener(private val shownDialog: MaterialDialog) : (MaterialDialog) -> Unit {

    override fun invoke(dialog: MaterialDialog) {
        shownDialog.dismiss()
    }
}
