package com.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

internal class PatchDoneOkListener(private val thisShow: MaterialDialog) : (MaterialDialog) -> Unit {

    override fun invoke(dialog: MaterialDialog) {
        // Dismisses the captured outer dialog, not the one passed in.
        thisShow.dismiss()
    }
}
