/*
 * Loops without suspending until the activity reports a current navigation fragment, storing it in
 * the shared reference so the caller can read it afterwards.
 */
package com.alrira.alrira.activities

import com.alrira.alrira.fragments.LauncherFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.findLauncherFragment(handler: NewIntentCompletion, launcherFragment: Ref.ObjectRef<LauncherFragment?>) {
    while (launcherFragment.element == null) {
        launcherFragment.element = handler.activity.getCurrentNavigationFragment(handler.activity.supportFragmentManager) as LauncherFragment?
    }
}
