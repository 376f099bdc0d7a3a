/*
 * Runnable that moves the activity's navigation controller to the launcher screen through a global
 * action.
 */
package com.alrira.alrira.activities

import com.alrira.alrira.NavGraphDirections

internal class NavigateLauncherRunnable(private val handler: NewIntentCompletion) : Runnable {
    override fun run() {
        handler.activity.navController.navigate(NavGraphDirections.actionGlobalLauncherFragment())
    }
}
