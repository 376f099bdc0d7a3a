/*
 * Dialog callback that cancels the held ad dialog, whatever dialog triggered it.
 */
package com.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog

internal class CancelAdDialog(private val adDialog: MaterialDialog) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        adDialog.cancel()
    }
}
