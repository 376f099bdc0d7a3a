/*
 * Supplies navigation directions from the launcher screen: an action-only direction to a settings
 * destination, and the global launcher action taken from the graph-wide directions.
 */
package com.alrira.alrira.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrira.alrira.NavGraphDirections
import com.alrira.alrira.R

class LauncherFragmentDirections private constructor() {
    companion object {
        fun actionLauncherFragmentToSettingsFragment2(): NavDirections = ActionOnlyNavDirections(R.id.action_launcherFragment_to_settingsFragment2)
        fun actionGlobalLauncherFragment(): NavDirections = NavGraphDirections.actionGlobalLauncherFragment()
    }
}
