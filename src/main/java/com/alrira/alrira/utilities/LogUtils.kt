package com.alrira.alrira.utilities

import android.util.Log
import com.alrira.alrira.AlriRa
import java.io.File

/**
 * The app's log: log(message) appends a line to logs/AlriRa.txt under the app's external files
 * folder, log(file, message) to the given file. A write that fails only goes to logcat.
 */
object LogUtils {

    fun log(message: String) {
        val folder = AlriRa.applicationContext().getExternalFilesDir(null) ?: return
        log(File(folder, "logs/AlriRa.txt"), message)
    }

    fun log(file: File, message: String) {
        try {
            file.parentFile?.mkdirs()
            file.appendText(message + "\n")
        } catch (e: Exception) {
            Log.e("AlriRa", message, e)
        }
    }
}
