/*
 * Builds argument-free NavDirections for the action_global_launcherFragment action, ready to pass
 * to navigate.
 */
package com.alrira.alrira

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The private constructor stops instances, so callers use the companion factory.
 */
class NavGraphDirections private constructor() {
    companion object {
        fun actionGlobalLauncherFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_global_launcherFragment)
    }
}
