/*
 * Wraps dialog dismissal in a function object so it can be passed as a callback.
 */
package com.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog

object DialogDismisser : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }

}
