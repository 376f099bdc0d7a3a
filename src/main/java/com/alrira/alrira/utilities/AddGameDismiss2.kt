/*
 * A dialog callback that simply dismisses the MaterialDialog passed to it.
 */
package com.alrira.alrira.utilities

import com.afollestad.materialdialogs.MaterialDialog

internal object AddGameDismiss2 : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }

}
