/*
 * Logs the stack trace of a non-null throwable; null is ignored.
 */
package com.alrira.alrira.utilities

import android.util.Log

object CheckUpdatesErrorHandler : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        if (e != null) {
            LogUtils.log("checkUpdates : ${Log.getStackTraceString(e)}")
        }
    }

}
