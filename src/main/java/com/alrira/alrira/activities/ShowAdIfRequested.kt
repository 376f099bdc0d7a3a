/*
 * Shows the ad dialog as non-cancelable only when the stored "showAd" key exists.
 */
package com.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog
import io.paperdb.Paper
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.showAdIfRequested(activity: MainActivity, adDialog: MaterialDialog) {
    if (Paper.book().contains("showAd")) {
        // Display an ad O.O
        activity.runOnUiThread {
            adDialog.cancelable(false)
            adDialog.show()
        }
        // Removing the key means the ad appears once per request.
        Paper.book().delete("showAd")
    }
}
