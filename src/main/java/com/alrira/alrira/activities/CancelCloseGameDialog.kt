/*
 * Dialog button callback that cancels, rather than dismisses, the dialog it receives.
 */
package com.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog

internal object CancelCloseGameDialog : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.cancel()
    }
}
