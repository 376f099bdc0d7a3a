package com.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog
import io.paperdb.Paper

/**
 * Button callback that records the version value so the dialog is not shown again.
 */
internal object WriteVersionAction : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        // Stores the integer 10180 under the "version" key of the default book.
        Paper.book().write("version", 10180)
    }
}
