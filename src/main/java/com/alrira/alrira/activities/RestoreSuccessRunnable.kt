/*
 * Shows the restore success dialog, whose Restart button finishes the current MainActivity and
 * starts a new one in a cleared task.
 */
package com.alrira.alrira.activities

import android.content.Intent
import android.os.Handler
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.alrira.R

class RestoreSuccessRunnable(
    private val host: MainActivity.RestoreDialogAction
) : Runnable {

    override fun run() {
        MaterialDialog(host.activity.translatedActivity).apply {
            title(R.string.restore, null)
            message(null, host.activity.translatedActivity.getString(R.string.restore_success), null)
            // Back presses and outside taps can't close this dialog, so Restart is its only exit.
            cancelable(false)
            positiveButton(R.string.restart, null, {
                // Handler() binds to the calling thread's looper, so the restart runs on that
                // thread after the button callback returns.
                val mHandler = Handler()
                mHandler.post {
                    val mainIntent = Intent(context, MainActivity::class.java)
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    host.activity.finish()
                    host.activity.startActivity(mainIntent)
                }
            })
            show()
        }
    }
}
