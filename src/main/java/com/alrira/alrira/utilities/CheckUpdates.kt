/*
 * Downloads a JSON version list and collects, by name, the download URL of each listed package
 * that is installed with a lower version code. It then posts one dialog per update on the main
 * thread, whose download button opens that URL.
 */
package com.alrira.alrira.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.alrira.R
import org.json.JSONObject

suspend fun checkUpdates(context: Context) {
    val checkUrl = "https://launcher.example/assets/version.json"
    val result: String? = NetworkUtils.stringFromUrlAsync(checkUrl)
    val updatesFound: MutableMap<String, String> = mutableMapOf()
    result?.let {
        // Each top-level value must be an object with id, name, vInt and url; a missing field
        // throws out of this function.
        val vJSONObject = JSONObject(it)
        vJSONObject.keys().forEach { i ->
            val jObject = vJSONObject.getJSONObject(ProtectedValues.getAsStringProtected(i, ""))
            val id = jObject.getString("id")
            val name = jObject.getString("name")
            val version = jObject.getInt("vInt")
            val url = jObject.getString("url")
            if(LauncherUtils.isInstalled(context, id)) {
                val cVer = LauncherUtils.getPackageVersion(context, id)
                // For example, vInt 12 against installed 11 is offered, while 11 against 11 is
                // not.
                if(version > cVer) {
                    // Keyed by name, so duplicate names keep only the last URL.
                    updatesFound[name] = url
                }
            }
        }
    }
    if(updatesFound.isNotEmpty()) {
        updatesFound.forEach {
            // Dialogs need the main thread, while this suspend function may run elsewhere.
            Handler(context.mainLooper).post {
                // Requires an Activity context, otherwise the cast throws on the main thread.
                val window = (context as Activity).window
                val rootView =  window.decorView.rootView
                if(rootView.isShown) {
                    MaterialDialog(context).show {
                        title(R.string.update)
                        message(text = context.resources.getString(R.string.update_msg, it.key))
                        positiveButton(R.string.download) { dialog ->
                            val iUse = Intent(Intent.ACTION_VIEW, Uri.parse(it.value))
                            context.startActivity(iUse)
                            dialog.dismiss()
                        }
                        negativeButton(R.string.ignore) { dialog ->
                            dialog.dismiss()
                        }
                    }
                }
            }
        }
    }
}
