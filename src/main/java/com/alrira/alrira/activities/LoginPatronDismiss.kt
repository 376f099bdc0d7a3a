package com.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Dialog button callback that only closes the dialog it was invoked from.
 */
internal object LoginPatronDismiss : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        it.dismiss()
    }
}
