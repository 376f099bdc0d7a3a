/*
 * Works as a coroutine completion handler, where a null throwable means success. On success it
 * loads a non-null iconFile with Coil on the UI thread and copies the file's name and absolute
 * path into the fragment.
 */
package com.alrira.alrira.fragments

import android.net.Uri
import coil.api.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import java.io.File
import java.util.concurrent.atomic.AtomicReference

// shows the loaded icon in the dialog once loading finished without error
class ShowGameIconOnCompletion(
    private val fragment: LauncherFragment,
    private val iconFile: AtomicReference<File?>
): (Throwable?) -> Unit {
    override fun invoke(exception: Throwable?) {
        // runOnUiThread is needed because a completion handler runs on whichever thread finished
        // the job.
        if (exception == null) fragment.requireActivity().runOnUiThread {
            // A null icon leaves the current preview and gameIcon untouched.
            if (iconFile.get() != null) {
                fragment.gameIconImageView.load(Uri.fromFile(iconFile.get())) {
                    diskCachePolicy(CachePolicy.ENABLED)
                    crossfade(false)
                    transformations(RoundedCornersTransformation(fragment.cornerRadius))
                    scale(Scale.FILL)
                }
                fragment.gameIconText.text = iconFile.get()?.name ?: ""
                fragment.gameIcon = iconFile.get()?.absolutePath ?: ""
            }
        }
    }
}
