/*
 * Builds navigation directions out of the settings screen, each leading to the launcher fragment.
 */
package com.alrira.alrira.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrira.alrira.NavGraphDirections
import com.alrira.alrira.R

class SettingsFragmentDirections private constructor() {
    companion object {
        fun actionSettingsFragmentToLauncherFragment2(): NavDirections = ActionOnlyNavDirections(R.id.action_settingsFragment_to_launcherFragment2)

        /**
         * Delegates to the graph-wide global action instead of defining an action ID of its own.
         */
        fun actionGlobalLauncherFragment(): NavDirections = NavGraphDirections.actionGlobalLauncherFragment()
    }
}
