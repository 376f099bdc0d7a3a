/*
 * Completion callback that posts ShowAddGameFromFragment to the UI thread when the held fragment
 * is a LauncherFragment. Otherwise it posts NavigateLauncherRunnable, runs findLauncherFragment in
 * a coroutine and, when that ends, runs ResetToolbarAndShowAddGame.
 */
package com.alrira.alrira.activities

import android.net.Uri
import androidx.fragment.app.Fragment
import com.alrira.alrira.fragments.LauncherFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async

class NewIntentCompletion(
    val activity: MainActivity,
    val fragment: Ref.ObjectRef<Fragment?>,
    val uri: Uri
) : (Throwable?) -> Unit {

    override operator fun invoke(error: Throwable?) {
        if (fragment.element is LauncherFragment) {
            activity.runOnUiThread(ShowAddGameFromFragment(this))
        }
        else {
            activity.runOnUiThread(NavigateLauncherRunnable(this))
            // Starts null and is shared by both later steps; it stays null unless
            // findLauncherFragment stores a fragment.
            val returnFragment = Ref.ObjectRef<LauncherFragment?>()
            returnFragment.element = null
            activity.coroutineScope.async { findLauncherFragment(this@NewIntentCompletion, returnFragment) }
                .invokeOnCompletion(ResetToolbarAndShowAddGame(this, returnFragment))
        }
    }
}
