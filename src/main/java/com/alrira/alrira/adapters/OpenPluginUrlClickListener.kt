/*
 * Opens a plugin's web page from a dialog button by handing the URL to an app that can view it,
 * logging the error when the launch fails.
 */
package com.alrira.alrira.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.alrira.utilities.LogUtils

internal class OpenPluginUrlClickListener(private val url: String,
                            val context: Context) : (MaterialDialog) -> Unit {

    /**
     * Opens the plugin URL in whatever app handles ACTION_VIEW.
     */
    override fun invoke(materialDialog: MaterialDialog) {
        try {
            // Uri.parse does not validate the text, so a bad URL only fails at startActivity.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(i)
        } catch (e: Exception) {
            LogUtils.log("Launcher : " + Log.getStackTraceString(e))
        }
    }
}
