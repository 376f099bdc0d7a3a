/*
 * Runnable opening the add-game dialog for the handler's URI, so the handler's stored fragment
 * must already be a LauncherFragment.
 */
package com.alrira.alrira.activities

import com.alrira.alrira.fragments.LauncherFragment

internal class ShowAddGameFromFragment(private val handler: NewIntentCompletion) : Runnable {
    override fun run() {
        (handler.fragment.element as LauncherFragment).showAddGameDialogWithIntent(handler.uri)
    }
}
