/*
 * Button callback that just dismisses the dialog it is called with.
 */
package com.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

internal object CancelDeleteClickListener : (MaterialDialog) -> Unit {

    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
