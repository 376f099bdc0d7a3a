package com.alrira.alrira.activities

import com.google.android.material.snackbar.Snackbar
import com.alrira.alrira.R

/**
 * Posted by RateDialogClickListener when the name has fewer than 3 letters or digits; nothing is
 * sent.
 */
class ShortNameRunnable(private val activity: CompatibilityListActivity) : Runnable {
    override fun run() {
        Snackbar.make(activity.cListView, R.string.rate_short_name, Snackbar.LENGTH_LONG).show()
    }
}
