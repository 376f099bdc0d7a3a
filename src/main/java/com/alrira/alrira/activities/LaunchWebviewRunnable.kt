/*
 * Chooses a game's entry page and loads it into the activity's webview, optionally after starting
 * a local HTTP server on port 4263 over the game folder. Type, folder and exec file come from the
 * handler, and the started server is stored in the activity's nanoHTTP.
 */
package com.alrira.alrira.activities

import android.util.Log
import com.alrira.alrira.utilities.LogUtils
import java.io.File

class LaunchWebviewRunnable(private val handler: PathCacheCompletion) : Runnable {
    override fun run() {
        // Pick the game's entry page, relative to the local server root
        var launch = "http://127.0.0.1:4263/index.html"
        // type must be non-null here or this throws; rpgmmv keeps the root index.html default
        // unless www/index.html exists.
        if (handler.type!!.contentEquals("rpgmmv")) {
            if (File(handler.folder + "/www/index.html").exists()) {
                launch = "http://127.0.0.1:4263/www/index.html"
            }
        } else {
            if (File(handler.execFile.element).exists()) {
                launch = "http://127.0.0.1:4263/" + handler.execFile.element.replace(handler.folder + "/", "")
            } else if (File(handler.folder + File.separator + handler.execFile.element).exists()) {
                launch = "http://127.0.0.1:4263/" + handler.execFile.element
            } else if (!File(handler.folder + "/index.html").exists()) {
                launch = "http://127.0.0.1:4263/main.html"
            }
        }

        LogUtils.log(handler.activity.logfile, "Executable File URI = " + launch)

        // The page's path under the server root; rpgmmv pages are served from www/.
        var htmlfile = launch.removePrefix("http://127.0.0.1:4263/")
        if (handler.type!!.contentEquals("rpgmmv")) {
            // Only the file name is kept, so the root index.html default also maps to
            // www/index.html.
            htmlfile = "www/${File(launch).name}"
        }

        if (handler.activity.useServer) {
            if (handler.activity.debug) {
                LogUtils.log(handler.activity.logfile, "Starting HTTP Server...")
            }

            try {
                handler.activity.nanoHTTP = NWJSActivity.HTTPServer(4263, handler.folder, handler.activity.pathMap, handler.activity.logfile, handler.activity.debug)
                handler.activity.nanoHTTP?.startServer()
                handler.activity.webview.loadUrl("http://127.0.0.1:4263/$htmlfile")
            } catch (e: Exception) {
                if (handler.activity.debug) {
                    LogUtils.log(handler.activity.logfile, Log.getStackTraceString(e))
                }
            }
        } else {
            handler.activity.webview.loadUrl(launch)
        }
    }
}
