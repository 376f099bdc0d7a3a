/*
 * Shows the restore failure dialog in the activity's translated context; since it builds a dialog,
 * it belongs on the UI thread.
 */
package com.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.alrira.R

class RestoreFailureRunnable(
    private val host: MainActivity.RestoreDialogAction
) : Runnable {

    override fun run() {
        MaterialDialog(host.activity.translatedActivity).apply {
            title(R.string.restore, null)
            message(R.string.restore_failure, null, null)
            show()
        }
    }
}
