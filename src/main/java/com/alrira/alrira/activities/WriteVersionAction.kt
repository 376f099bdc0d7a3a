package com.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.alrira.BuildConfig
import io.paperdb.Paper

/**
 * Button callback that records the version value so the dialog is not shown again.
 */
internal object WriteVersionAction : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        // Stores the version code under the "version" key of the default book.
        Paper.book().write("version", BuildConfig.VERSION_CODE)
    }
}
