/*
 * Exposes a synchronous, Node-style file API and clipboard access to JavaScript in an Android
 * WebView through @JavascriptInterface methods. Most path arguments pass through regularPath,
 * which strips the game folder prefix, and then removeDoubleDots, which resolves dot segments,
 * before being joined onto a base folder. Reads and existence checks try several places in turn:
 * the game folder, the same path without "/www/", the raw path, and a per-id folder under the
 * app's external files. Writes, directory creation, deletion and listing use a single base chosen
 * by isInternal. The save helpers keep files in a "save" subfolder of that base.
 */
package com.alrira.alrira.utilities

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray
import org.json.JSONException

class NWJSApi {
    private val context : Context

    private var id : String? = null
    private var gameDir : File? = null
    private var saveDir : File? = null
    /**
     * Folder named by id under the app's external files directory; it is the write base whenever
     * the game folder is not internal.
     */
    private var internalGameDir : File? = null
    /**
     * Defaults to true and is recomputed only by the three-argument constructor.
     */
    private var isInternal = true

    /**
     * Leaves gameDir and internalGameDir null, so only members that never dereference them work,
     * such as the clipboard methods, normalizePath and isWebGL.
     */
    constructor(context: Context) {
        this.context = context
        isInternal = true
    }

    constructor(context: Context, gameFolder: File, id: String) : this(context) {
        this.id = id
        this.gameDir = gameFolder
        saveDir = File(gameFolder.absolutePath + File.separator + "save")

        // Decides whether writes go into the game folder itself or into internalGameDir.
        isInternal = FileUtils.isInternalPath(gameDir!!.absolutePath)

        val externalFilesDir = context.getExternalFilesDir(null)
        // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
        // throws during construction.
        internalGameDir = File(externalFilesDir!!.absolutePath + File.separator + id)
    }

    @JavascriptInterface
    fun existsSync(path: String): Boolean {
        // Example: "www/img/../data/x.json" is unchanged by regularPath and becomes
        // "/www/data/x.json" here, and is then looked up under gameDir.
        var regPath = regularPath(path)
        regPath = removeDoubleDots(regPath)
        try {
            var file = File(gameDir!!.absolutePath + File.separator + regPath)
            if (file.exists()) return true
            // Lets files that sit beside the www folder match paths written with a "www" segment.
            file = File(file.absolutePath.replace("/www/", "/"))
            if (file.exists()) return true

            file = File(internalGameDir?.absolutePath + File.separator + regPath)
            if (file.exists()) return true

            // file was reassigned above, so this strips "/www/" from the internal-folder
            // candidate, not the game-folder one.
            file = File(file.absolutePath.replace("/www/", "/"))
            if (file.exists()) return true
            // The raw argument, normalized, is treated as an absolute path.
            file = File(removeDoubleDots(path))
            if (file.exists()) return true

            return file.exists()
        } catch (e: Exception) {
            LogUtils.log("NWJSApi : " + Log.getStackTraceString(e))

        }

        return false
    }

    @JavascriptInterface
    fun mkdirSync(path: String) {
        var regPath = regularPath(path)
        regPath = removeDoubleDots(regPath)
        try {
            // Unlike the read methods, writes have no fallback; they target exactly one base.
            val file =
                    if (isInternal) { File(gameDir!!.absolutePath + File.separator + regPath) }
                    else { File(internalGameDir!!.absolutePath + File.separator + regPath) }

            if (!file.exists()) {
                file.mkdirs()
            }
        } catch (e: Exception) {
            LogUtils.log("NWJSApi : " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun writeFileSync(path: String, data: String){
        var regPath = regularPath(path)
        regPath = removeDoubleDots(regPath)
        try {
            val file =
                    if (isInternal) { File(gameDir!!.absolutePath + File.separator + regPath) }
                    else { File(internalGameDir!!.absolutePath + File.separator + regPath) }

            // Creates missing parent folders, so a write to a new nested path succeeds.
            if (null != file.parentFile) {
                if (!file.parentFile.exists()) file.parentFile.mkdirs()
            }
            // bufferedWriter truncates any existing content and writes UTF-8.
            file.bufferedWriter().use { buffer ->
                buffer.write(data)
            }
        } catch (e: IOException) {
            LogUtils.log("NWJSApi : " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun appendFileSync(path: String, data: String){
        var regPath = regularPath(path)
        regPath = removeDoubleDots(regPath)
        try {
            val file =
                    if (isInternal) { File(gameDir!!.absolutePath + File.separator + regPath) }
                    else { File(internalGameDir!!.absolutePath + File.separator + regPath) }

            if (null != file.parentFile) {
                if (!file.parentFile.exists()) file.parentFile.mkdirs()
            }
            // The true flag opens the stream in append mode, so data goes after the existing
            // content and a missing file is created.
            FileOutputStream(file, true).bufferedWriter().use { buffer ->
                buffer.append(data)
            }
        } catch (e: IOException) {
            LogUtils.log("NWJSApi : " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun unlinkSync(path: String) {
        var regPath = regularPath(path)
            regPath = removeDoubleDots(regPath)
        try {
            val file =
                    if (isInternal) { File(gameDir!!.absolutePath + File.separator + regPath) }
                    else { File(internalGameDir!!.absolutePath + File.separator + regPath) }

            if (file.exists()){
                // File.delete removes a directory only when it is empty, and its result is
                // ignored.
                file.delete()
            }

        } catch (e: IOException) {
            LogUtils.log("AlriRa : " + Log.getStackTraceString(e))
        }

    }

    @JavascriptInterface
    fun readFileSync(path: String): String{
        var regPath = regularPath(path)
        regPath = removeDoubleDots(regPath)
        try {
            // Lookup order: game folder, then the same path without "www", then an absolute path
            // confined to the game root, then the internal copy.
            val file = File(gameDir!!.absolutePath + File.separator + regPath)
            if(file.exists()) {
                return file.inputStream().bufferedReader().use { it.readText() }
            }
            // Fall back to the same path without the "www" folder
            val outsideWwwFile = File(file.absolutePath.replace("/www/", "/"))
            if(outsideWwwFile.exists()) {
                return  outsideWwwFile.inputStream().bufferedReader().use { it.readText() }
            }
            // An absolute path is read only inside the game's folder
            val absoluteFile = File(removeDoubleDots(path))
            if(absoluteFile.exists() && FileUtils.isInsideFolder(absoluteFile, gameDir!!.absolutePath.removeSuffix("/www"))) {
                return  absoluteFile.inputStream().bufferedReader().use { it.readText() }
            }
            val internalFile = File(internalGameDir!!.absolutePath + File.separator + regPath)
            // A missing internal file throws FileNotFoundException, which is an IOException, so
            // the caller gets "".
            return internalFile.inputStream().bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            LogUtils.log("readFileSync is failed = " + Log.getStackTraceString(e))
        }
        return ""
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun readdirSync(path: String): String{
        var regPath = regularPath(path)
        regPath = removeDoubleDots(regPath)
        val file =
                if (isInternal) { File(gameDir!!.absolutePath + File.separator + regPath) }
                else { File(internalGameDir!!.absolutePath + File.separator + regPath) }

        if (regPath.endsWith("/")) {
             regPath.removeSuffix("/")
        }
        val jArray = JSONArray()
        // listFiles returns null for a non-directory or on an I/O error, and the result is then
        // "[]".
        if (null != file.listFiles()) {
            file.listFiles()?.forEach {
                // Entries are reported relative to the listed folder, for example "a.png" rather
                // than a full path.
                jArray.put(it.absolutePath.removePrefix(file.absolutePath + "/"))
            }
        }

        // Serialized with an indent of four spaces.
        return jArray.toString(4)
    }

    @JavascriptInterface
    fun isFile(path: String): Boolean{
        var regPath = regularPath(path)
        regPath = removeDoubleDots(regPath)
        try {
            // Uses the same lookup order as readFileSync, but the absolute-path candidate is not
            // confined to the game root; if nothing exists, the internal candidate yields false.
            val file = File(gameDir!!.absolutePath + File.separator + regPath)
            if(file.exists()) {
                return file.isFile
            }
            val outsideWwwFile = File(file.absolutePath.replace("/www/", "/"))
            if(outsideWwwFile.exists()) {
                return  outsideWwwFile.isFile
            }

            val absoluteFile = File(removeDoubleDots(path))
            if(absoluteFile.exists()) {
                return  absoluteFile.isFile
            }

            val internalFile = File(internalGameDir!!.absolutePath + File.separator + regPath)
            return internalFile.isFile
        } catch (e: IOException) {
            LogUtils.log("readFileSync is failed = " + Log.getStackTraceString(e))
        }
        return false
    }

    @JavascriptInterface
    fun isDir(path: String): Boolean{
        var regPath = regularPath(path)
        regPath = removeDoubleDots(regPath)
        try {
            val file = File(gameDir!!.absolutePath + File.separator + regPath)
            if(file.exists()) {
                return file.isDirectory
            }
            val outsideWwwFile = File(file.absolutePath.replace("/www/", "/"))
            if(outsideWwwFile.exists()) {
                return  outsideWwwFile.isDirectory
            }

            val absoluteFile = File(removeDoubleDots(path))
            if(absoluteFile.exists()) {
                return  absoluteFile.isDirectory
            }

            val internalFile = File(internalGameDir!!.absolutePath + File.separator + regPath)
            return internalFile.isDirectory
        } catch (e: IOException) {
            LogUtils.log("readFileSync is failed = " + Log.getStackTraceString(e))
        }
        return false
    }

    @JavascriptInterface
    fun normalizePath(path: String): String {
        // Example: "a/./b/../c" becomes "/a/c".
        return removeDoubleDots(path)
    }

    @JavascriptInterface
    fun saveFile(name: String, data: String) {
        try {
            // The base folder is normalized and then "/save" is appended.
            val sdir = File(removeDoubleDots(if (isInternal) {gameDir!!.absolutePath} else {internalGameDir!!.absolutePath}) + File.separator + "save")
            if (!sdir.exists()) {sdir.mkdirs()}
            // The normalized name starts with "/", so it joins without a separator;
            // "file1.rpgsave" becomes ".../save/file1.rpgsave", and a leading ".." cannot climb
            // above save.
            val save = File(sdir.absolutePath + removeDoubleDots(name))
            save.bufferedWriter().use {
                it.write(data)
            }
        } catch (e: IOException) {
            LogUtils.log("NWJSApi : Cant write save " + e.message)
        }

    }

    @JavascriptInterface
    fun getFile(name: String): String{
        try {
            val sdir = File(removeDoubleDots(if (isInternal) {gameDir!!.absolutePath} else {internalGameDir!!.absolutePath}) + File.separator + "save")
            val save = File(sdir.absolutePath + removeDoubleDots(name))
            // A missing save reads as an empty string rather than as an error.
            if(!save.exists())
                return ""
            return save.bufferedReader().use {it.readText()}
        } catch (e: IOException) {
            LogUtils.log("NWJSApi : Cant read save " + e.message)
        }
        return ""
    }

    @JavascriptInterface
    fun isFileExists(name: String): Boolean{
        // There is no try block here, so any exception propagates to the JavaScript caller.
        val sdir = File(removeDoubleDots(if (isInternal) {gameDir!!.absolutePath} else {internalGameDir!!.absolutePath}) + File.separator + "save")
        val save = File(sdir.absolutePath + removeDoubleDots(name))
        return save.exists()
    }

    @JavascriptInterface
    fun removeFile(name: String){
        val sdir = File(removeDoubleDots(if (isInternal) {gameDir!!.absolutePath} else {internalGameDir!!.absolutePath}) + File.separator + "save")
        val save = File(sdir.absolutePath + removeDoubleDots(name))
        if (save.exists()) {save.delete()}
    }

    @JavascriptInterface
    fun execDir(): String {
        return gameDir!!.absolutePath
    }

    @JavascriptInterface
    fun isWebGL(): Boolean {
        val isEnabled = LauncherUtils.isWebGLEnabled()
        LogUtils.log("WebGL = $isEnabled")
        return isEnabled
    }

    @JavascriptInterface
    fun getClipboard(): String {
        val clipboard: ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Returns "" when the clipboard holds no text.
        return clipboard.text?.toString() ?: ""
    }

    @JavascriptInterface
    fun setClipboard(text: String) {
        val clipboard: ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setText(text)
    }

    // Resolves "." and ".." segments and drops empty ones; the result always starts with "/"
    private fun removeDoubleDots(string: String) : String {
        val listDir = string.split("/")

        var pathEdit = ""
        val pathList = arrayListOf<String>()
        for (i in listDir) {
            // Leading, trailing and doubled slashes produce blank segments, which are skipped.
            if (i.isBlank() || i == ".") {continue}
            if (i == "..") {
                // A ".." at the root is dropped, so "../../x" becomes "/x".
                if (pathList.isNotEmpty()) {
                    pathList.removeAt(pathList.lastIndex)
                }
                continue
            }
            pathList.add(i)
        }
        for (i in pathList) {
            pathEdit += "/$i"
        }
        // When no segments remain, the result is an empty string rather than "/".
        return pathEdit
    }

    /**
     * Strips every occurrence of the game folder path, or failing that of its path without a
     * trailing "/www". Example with gameDir "/sdcard/g/www": "/sdcard/g/www/data/a.json" gives
     * "/data/a.json", and "/sdcard/g/save/x" gives "/save/x".
     */
    fun regularPath(path: String) : String {
        if (path.contains(gameDir!!.absolutePath)) {
            return path.replace(gameDir!!.absolutePath, "")
        } else if (path.contains(gameDir!!.absolutePath.removeSuffix("/www"))) {
            return path.replace(gameDir!!.absolutePath.removeSuffix("/www"), "")
        }
        return path
    }
}
