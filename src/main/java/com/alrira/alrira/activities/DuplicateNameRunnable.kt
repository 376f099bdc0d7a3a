package com.alrira.alrira.activities

import com.google.android.material.snackbar.Snackbar
import com.alrira.alrira.R

/**
 * Posted by RateDialogClickListener when the name is already in the list; nothing is sent.
 */
class DuplicateNameRunnable(private val activity: CompatibilityListActivity) : Runnable {
    override fun run() {
        Snackbar.make(activity.cListView, R.string.rate_duplicate_name, Snackbar.LENGTH_LONG).show()
    }
}
