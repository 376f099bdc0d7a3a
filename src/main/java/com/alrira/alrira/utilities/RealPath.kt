package com.alrira.alrira.utilities

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File

/**
 * Turns the Uri of an incoming file into a file path, as the launcher keeps games by path. Null
 * when the Uri names no file on the device.
 */
object RealPath {

    fun getRealPath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null

        // Files picked through the external storage provider carry ids like "primary:Games/x.exe".
        if (uri.authority == "com.android.externalstorage.documents") {
            val split = DocumentsContract.getDocumentId(uri).split(":")
            return if (split[0] == "primary" && split.size > 1)
                Environment.getExternalStorageDirectory().toString() + File.separator + split[1]
            else null
        }

        // Other providers (media store, file managers) may still give the path in the _data column.
        context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex("_data")
            if (index >= 0 && cursor.moveToFirst()) return cursor.getString(index)
        }
        return null
    }
}
