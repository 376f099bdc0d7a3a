/*
 * Stateless dialog callback that only dismisses the dialog it is given.
 */
package com.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog

internal object LoginPatronDismiss : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
