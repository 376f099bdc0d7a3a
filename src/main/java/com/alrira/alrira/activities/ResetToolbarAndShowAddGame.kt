/*
 * Completion callback that ignores the error and, on the UI thread, restores the main toolbar by
 * dropping the up and home indicators, setting the app title and showing every menu item. It then
 * opens the add-game dialog for the handler's uri, skipping it when the fragment reference holds
 * null.
 */
package com.alrira.alrira.activities

import com.alrira.alrira.R
import com.alrira.alrira.fragments.LauncherFragment
import kotlin.jvm.internal.Ref

internal class ResetToolbarAndShowAddGame(private val handler: NewIntentCompletion, private val launcherFragment: Ref.ObjectRef<LauncherFragment?>) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        handler.activity.runOnUiThread {
            if (handler.activity.supportActionBar != null) {
                handler.activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                handler.activity.supportActionBar!!.setDisplayShowHomeEnabled(false)
            }

            handler.activity.title = handler.activity.getString(R.string.appName)

            for (i in 0 until handler.activity.toolbar.menu.size()) {
                handler.activity.toolbar.menu.getItem(i).isVisible = true
            }

            launcherFragment.element?.showAddGameDialogWithIntent(handler.uri)
        }
    }
}
