/*
 * Completion callback for building the path cache: when debug is on it logs a failure and its
 * stack trace, then launches the webview on the UI thread regardless, passing itself so the
 * runnable can read type, folder and execFile.
 */
package com.alrira.alrira.activities

import android.util.Log
import com.alrira.alrira.utilities.LogUtils
import kotlin.jvm.internal.Ref

class PathCacheCompletion(val activity: NWJSActivity,
                            val type: String?,
                            val folder: String,
                            val execFile: Ref.ObjectRef<String>) : (Throwable?) -> Unit {

    override fun invoke(error: Throwable?) {
        if ((error != null) and activity.debug) {
            LogUtils.log(activity.logfile, "Could not create path cache")
            LogUtils.log(activity.logfile, Log.getStackTraceString(error))
        }

        activity.runOnUiThread(LaunchWebviewRunnable(this))
    }


}
