package com.alrira.alrira.activities

import com.google.android.material.snackbar.Snackbar
import com.alrira.alrira.R

/**
 * Posted by RateDialogClickListener after the new entry was sent; the list is loaded again so the
 * entry shows up.
 */
class NewCompatibilityRunnable(private val activity: CompatibilityListActivity) : Runnable {
    override fun run() {
        Snackbar.make(activity.cListView, R.string.rate_sent, Snackbar.LENGTH_LONG).show()
        activity.loadList()
    }
}
