/*
 * Completion callback that ignores the error and, on the UI thread, opens the add-game dialog for
 * the uri when the fragment reference holds a fragment.
 */
package com.alrira.alrira.activities

import android.net.Uri
import com.alrira.alrira.fragments.LauncherFragment
import kotlin.jvm.internal.Ref

internal class ShowAddGameOnCompletion(private val activity: MainActivity, private val fragment: Ref.ObjectRef<LauncherFragment?>, private val uri: Uri) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        activity.runOnUiThread {
            fragment.element?.showAddGameDialogWithIntent(uri)
        }
    }
}
