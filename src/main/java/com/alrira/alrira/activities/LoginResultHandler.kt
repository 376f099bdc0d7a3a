/*
 * Completion callback for a login attempt that reads the outcome from a shared reference and shows
 * one of three dialogs on the UI thread, logging each outcome. The reference holds a success flag
 * and a string resource id for the failure message, so it must be filled before this callback
 * runs.
 */
package com.alrira.alrira.activities

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.alrira.R
import com.alrira.alrira.utilities.LogUtils
import kotlin.jvm.internal.Ref

internal class LoginResultHandler(private val activity: MainActivity, private val success: Ref.ObjectRef<Pair<Boolean, Int>?>) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // Success needs both no error and a pair whose flag is true.
        if (it == null && success.element != null && success.element!!.first) {
            activity.runOnUiThread {
                MaterialDialog(activity.translatedActivity).show {
                    message(R.string.login_success)
                    positiveButton(R.string.ok) { it ->
                        it.dismiss()
                    }
                }
            }

            LogUtils.log("Connection is successful")
        } else {
            // No error but a false flag means the pair's resource id becomes the message shown.
            if (it == null && success.element != null) {
                activity.runOnUiThread {
                    MaterialDialog(activity.translatedActivity).show {
                        message(success.element!!.second)
                        positiveButton(R.string.ok) { it ->
                            it.dismiss()
                        }
                    }
                }
                LogUtils.log("Connection is failed " + activity.translatedActivity.resources.getString(success.element!!.second))
            } else {
                // A thrown error, or a pair that was never set, ends here with a generic message.
                LogUtils.log("Connection is failed ${Log.getStackTraceString(it)}")
                activity.runOnUiThread {
                    MaterialDialog(activity.translatedActivity).show {
                        message(R.string.login_failed)
                        positiveButton(R.string.ok) { it ->
                            it.dismiss()
                        }
                    }
                }
            }

        }
    }
}
