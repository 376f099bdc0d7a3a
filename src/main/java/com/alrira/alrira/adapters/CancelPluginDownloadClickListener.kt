/*
 * Button callback that closes the dialog it receives and does nothing else.
 */
package com.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

internal object CancelPluginDownloadClickListener : (MaterialDialog) -> Unit {

    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
