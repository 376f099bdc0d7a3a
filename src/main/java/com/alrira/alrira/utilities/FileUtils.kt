/*
 * Turns WebView requests for a local game into WebResourceResponses, and supplies the file helpers
 * around that. rpgmFileCache walks the game folder once and keys every entry by normalizePath.
 * urlToWebResourceResponse turns a request URL into a path under folder and tries a fixed chain of
 * answers: blocked plugins, bundled assets, a containment check, existing files (with HTML and
 * plugins.js rewriting), the normalized cache, sibling formats, placeholders and, last, an empty
 * body. findGameType classifies a folder by marker files, and getIconFromFile builds on it, while
 * getGameNameFromFile reads a title from a config file. Each Async variant runs the same steps on
 * Dispatchers.IO, so any change has to be made in both copies.
 */
package com.alrira.alrira.utilities

import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.alrira.alrira.AlriRa
import com.cyneno.lib7zip.ZipUtils
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

object FileUtils {

    /**
     * File names are matched only when the extension is exactly "js". The request name is
     * lowercased before the lookup, so entries here must be written in lowercase to ever match.
     */
    private val PLUGINBLACKLIST = listOf("archeia_steamworks.js", "khasultralighting.js", "hime_pretitleevents.js")

    /**
     * A function that creates a map of all paths found under the given file, lowercased and stripped of every character
     * except latin letters, numbers, spaces and slash "/", with the full path as corresponding value.
     */

    private fun getFileMap(file : File) : Map<String, String>{
        // Keys are built from each walked entry. Two paths that reduce to the same key collide,
        // and the entry walked later replaces the earlier one.
        val fileMap = mutableMapOf<String, String>()
        // Strips every character except ASCII letters, digits, space and slash, dots included. For
        // example, "/G/www/Img/Face-01.PNG" becomes "/g/www/img/face01png".
        val re = Regex("[^A-Za-z0-9 /]")
        try {
            file.walk().forEach {
                val fp = re.replace(it.absolutePath.lowercase(Locale.getDefault()), "")
                fileMap[fp] = it.absolutePath
            }
        } catch (ex: Exception) {
            return mutableMapOf()
        }
        return fileMap
    }

    /**
     * Builds the key scheme shared by rpgmFileCache and the pathMap lookup in
     * urlToWebResourceResponse. It lowercases the absolute path, removes only the final extension
     * and strips the listed symbols. For example, "/g/www/img/Face-01!.PNG" gives
     * "/g/www/img/face01". Because the extension is dropped, "Actor1.png" and "Actor1.rpgmvp" in
     * the same folder produce the same key.
     */
    fun normalizePath(file : File): String{
        // Only the last extension is cut, and only from the end, so "/g/a.b.png" gives "/g/a.b".
        // Spaces and inner dots are kept. A file with no extension only loses a trailing dot, if
        // it has one.
        return file.absolutePath.lowercase().removeSuffix("."+file.extension.lowercase()).replace("$", "")
            .replace("%", "")
            .replace("&", "")
            .replace("+", "")
            .replace("^", "")
            .replace("\"", "")
            .replace("'", "")
            .replace("#", "")
            .replace("-", "")
            .replace("!", "")
            .replace("{", "")
            .replace("}", "")
            .replace("[", "")
            .replace("]", "")
            .replace("(", "")
            .replace(")", "")
            .replace("?", "")
    }


    /**
     * Decides whether a requested file may be served from the game folder. Both sides are resolved
     * to canonical form, so ".." segments cannot step out of the base.
     */
    internal fun isInsideFolder(file : File, folder : String) : Boolean{
        // An empty folder string means no restriction, so every file counts as inside.
        if (folder.isEmpty()) return true
        return try {
            val base = File(folder).canonicalFile
            val target = file.canonicalFile
            // Appending the separator keeps "/games/a" from matching "/games/ab/x". The base
            // itself counts as inside.
            target == base || target.path.startsWith(base.path + File.separator)
        } catch (ex: Exception) {
            // Failure to resolve either canonical path counts as outside, and the callers then
            // answer with an empty body.
            false
        }
    }

    /**
     * Produces the pathMap that urlToWebResourceResponse expects, since both use normalizePath
     * keys. Colliding keys keep the entry walked last.
     */
    fun rpgmFileCache(file : File): Map<String, String>{
        val fileMap = mutableMapOf<String, String>()
        var count = 0
        try {
            // The walk is top-down and includes the root and every directory, so count covers
            // folders as well as files.
            file.walk().forEach {
                count++
                val fp = normalizePath(it)
                fileMap[fp] = it.absolutePath
            }
            // The count is logged only when the walk finishes. If it fails, an empty map is
            // returned and nothing is logged.
            LogUtils.log(count.toString()+" paths are cached.")
        } catch (ex: Exception) {
            return mutableMapOf()
        }
        return fileMap
    }

    /**
     * A recursive function that deletes a folder with all files in it.
     */
    fun deleteDir(dir : File) {
        // Every recursive call has its own try, so a failure deep in the tree is logged there, and
        // the siblings and parents still get their attempt.
        try {
            // listFiles returns null for plain files, so a file skips the loop and is deleted
            // directly.
            dir.listFiles()?.forEach {
                // Skips an entry equal to the directory's parent and entries named "." or "..", so
                // the recursion never climbs back upward.
                if (it.absolutePath != dir.parentFile?.absolutePath.orEmpty() && it.name != "." && it.name != "..") {
                    deleteDir(it)
                }
            }
            // The directory is deleted after its children. If any child could not be removed, the
            // directory is still non-empty, so its delete fails and is logged too.
            if (!dir.delete()) {
                LogUtils.log("FileUtils : Failed to delete "+dir.absolutePath)
            }
        }
        catch (ex : Exception){
            LogUtils.log("FileUtils : "+Log.getStackTraceString(ex))
        }
    }
    /**
     * Async version of the "deleteDir" function
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun deleteDirAsync(dir : File): Unit = withContext(Dispatchers.IO){
        // Same steps as deleteDir, run on the IO dispatcher.
        try {
            dir.listFiles()?.forEach {
                if (it.absolutePath != dir.parentFile?.absolutePath.orEmpty() && it.name != "." && it.name != "..") {
                    // Children are removed with the blocking deleteDir inside the same IO context,
                    // so the whole subtree runs in this one withContext call.
                    deleteDir(it)
                }
            }
            if (!dir.delete()) {
                LogUtils.log("FileUtils : Failed to delete "+dir.absolutePath)
            }
        }
        catch (ex : Exception){
            LogUtils.log("FileUtils : "+Log.getStackTraceString(ex))
        }
    }

    /**
     * A function that writes data from InputStream to a File
     */
    fun writeIsToFile(inputStream: InputStream, destination: File){
        try {
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            // The first chunk is read before the output file is opened. If that read throws, the
            // destination is never created or truncated.
            var c = inputStream.read(buf)
            // use closes only the output stream. The input stream is left open for the caller. An
            // empty input still creates or truncates the destination to zero bytes.
            FileOutputStream(destination).use { fout ->
                while (c != -1) {
                    fout.write(buf, 0, c)
                    c = inputStream.read(buf)
                }
            }
        }
        catch (ex : Exception){
            // Errors are logged and swallowed. The caller gets no signal, and a partly written
            // destination may remain.
            LogUtils.log("FileUtils : "+Log.getStackTraceString(ex))
        }
    }
    /**
     * Async version of the "writeIsToFile" function
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun writeIsToFileAsync(inputStream: InputStream, destination: File): Unit = withContext(Dispatchers.IO){
        // Same copy loop as writeIsToFile, run on the IO dispatcher.
        try {
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            var c = inputStream.read(buf)
            FileOutputStream(destination).use { fout ->
                while (c != -1) {
                    fout.write(buf, 0, c)
                    c = inputStream.read(buf)
                }
            }
        }
        catch (ex : Exception){
            LogUtils.log("FileUtils : "+Log.getStackTraceString(ex))
        }
    }
    /**
     * A function that helps determine the game engine that was used to make a certain game (Impure Func, no side effects)
     */
    fun findGameType(file : File) : String{
        // Classifies the folder that contains the given file, not the file itself. Every probe
        // below is a plain existence check under that parent folder.
        val folder = file.parent.toString()
        val rpgmmv = File("$folder/www/js/rpg_core.js").exists()||File("$folder/www/Data/System.json").exists()||File("$folder/js/rpg_core.js").exists()
        val renpy = File("$folder/renpy").exists() || File("$folder/game").exists()
        // Besides the fixed names, this also looks for an archive named after the given file. For
        // example, "MyGame.exe" leads to a probe for "MyGame.rgssad".
        val rpgmxp = File("$folder/Game.rgssad").exists()||File("$folder/Data/System.rxdata").exists()||File("$folder/" + file.nameWithoutExtension + ".rgssad").exists()
        val rpgmvx = File("$folder/Game.rgss2a").exists()||File("$folder/Data/System.rvdata").exists()||File("$folder/" + file.nameWithoutExtension + ".rgss2a").exists()
        val rpgmvxace = File("$folder/Game.rgss3a").exists()||File("$folder/Data/System.rvdata2").exists()||File("$folder/" + file.nameWithoutExtension + ".rgss3a").exists()
        val tyrano = File("$folder/tyrano").exists()

        // The order of the branches sets the priority. A folder that has both "www/js/rpg_core.js"
        // and a "game" folder is reported as "rpgmmv", never "renpy".
        return when{
            rpgmmv ->{
                "rpgmmv"
            }
            renpy -> {
                "renpy"
            }
            rpgmxp -> {
                "rpgmxp"
            }
            rpgmvx -> {
                "rpgmvx"
            }
            rpgmvxace -> {
                "rpgmvxace"
            }
            tyrano -> {
                "tyrano"
            }
            File("$folder/Game.rgss2a").exists() -> {
                "rpgmvx"
            }
            // "html" is chosen when main.html exists or the given file's own extension is exactly
            // "html" (case-sensitive). When nothing matches, the result is "".
            File("$folder/main.html").exists() || file.extension == "html" -> {
                "html"
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Takes the game folder itself rather than a file inside it. Unlike findGameType, it has no
     * probes for archives named after an executable and no ".html" extension test, so the two can
     * classify the same game differently.
     */
    suspend fun findGameTypeAsync(folder : File) : String = withContext(Dispatchers.IO){
        val rpgmmv = File("$folder/www/js/rpg_core.js").exists()||File("$folder/www/Data/System.json").exists()||File("$folder/js/rpg_core.js").exists()
        val renpy = File("$folder/renpy").exists() || File("$folder/game").exists()
        val rpgmxp = File("$folder/Game.rgssad").exists()||File("$folder/Data/System.rxdata").exists()
        val rpgmvx = File("$folder/Game.rgss2a").exists()||File("$folder/Data/System.rvdata").exists()
        val rpgmvxace = File("$folder/Game.rgss3a").exists()||File("$folder/Data/System.rvdata2").exists()
        val tyrano = File("$folder/tyrano").exists()

        when{
            rpgmmv ->{
                "rpgmmv"
            }
            renpy -> {
                "renpy"
            }
            rpgmxp -> {
                "rpgmxp"
            }
            rpgmvx -> {
                "rpgmvx"
            }
            rpgmvxace -> {
                "rpgmvxace"
            }
            tyrano -> {
                "tyrano"
            }
            File("$folder/Game.rgss2a").exists() -> {
                "rpgmvx"
            }
            File("$folder/main.html").exists() -> {
                "html"
            }
            else -> {
                ""
            }
        }
    }

    /**
     * A function that simplely returns the mimetype of a file using the extension
     */
    fun getMimeType(file : File) : String?{
        // Extensions are compared case-sensitively, so "JS" falls through to MimeTypeMap. The
        // explicit cases pin the script, font and svg types returned for those extensions.
        return  when(file.extension){
            "js" -> {
                "text/javascript"
            }
            "woff" -> {
                "application/font-woff"
            }
            "woff2" -> {
                "application/font-woff2"
            }
            "ttf" -> {
                "font/truetype"
            }
            "eot" -> {
                "application/vnd.ms-fontobject"
            }
            "svg" -> {
                "image/svg+xml"
            }
            else -> {
                // MimeTypeMap returns null for extensions it does not know, and that null is
                // passed straight into every WebResourceResponse built here.
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
            }
        }
    }
    /**
     * THE HEAVY ONE: converts a url to a WebResourceResponse that can be put in a WebView.
     *
     * Steps for the conversion:
     * 1) Creates an File object with the decoded link as path, and a path variable with the norm(link).
     * 2) If the file is a js file whose name is in the PLUGINBLACKLIST, return an empty response.
     * 3) If the link contains "JoiMV.js", return the JoiMV.js script from assets.
     * 4) If the link contains "NWJS.js", return the NWJS.js script from assets.
     * 5) If the link contains "Cheat_Menu.js", return the Cheat_Menu js script from assets.
     * 6) If the link contains "Cheat_Menu.css", return the Cheat_Menu css stylesheet from assets.
     * 7) If the link contains "CopyText.js", return the CopyText js script from assets.
     * 8) If the file is a directory, return an empty response.
     * 9) If the file exists, first check if the link contains ".html", if it does, inject the NWJS.js script tag if localsave is allowed.
     * 10) If the file exists, second check if it's a plugins.js file, if it is, inject the Cheat_Menu entry (plus JoiMV and, if enabled, CopyText when localsave is allowed) with the other plugins.
     * 10B) If the file exists, and the path contains "system/loading.png" return the Loading.png from assets.
     * 11) If the file exists, simply return the file.
     * 12) File doesn't exists in the filesystem, check if path corresponds to a normalized path and return if it does
     * 13) File named index.html doesn't exist, but main.html does?, return main.html
     * 14) File is m4a sound asset, but ogg corresponding one exists?, return the ogg (QUICK HACK)
     * 15) File is bmp image asset, but png corresponding one exists?, return the png (QUICK HACK)
     * 16) File is mp4 asset, but webm corresponding one exists?, return the webm (QUICK HACK)
     * 17) File is txt asset, but sl corresponding one exists?, return the sl (QUICK HACK)
     * 18) If the link contains "//", replace by "/" and return the file if it exists (QUICK HACK)
     * 19) If the file is a missing image, return null.png from assets.
     * 20) If the file is a missing sound, return null.ogg from assets.
     * 21) If the link has the rpgmvp extension, walk into the parent directory and into the main folder to find a file with the rpgmvp extension, and replace by this one
     * 22) If the link has the rpgmvo extension, walk into the parent directory and into the main folder to find a file with the rpgmvo extension, and replace by this one
     * 23) If the link has the rpgmvm extension, walk into the parent directory and into the main folder to find a file with the rpgmvm extension, and replace by this one
     * 24) If a log flag is set to true, log there's a missing file to the logfile
     * 25) at last, return a blank file
     */
    fun urlToWebResourceResponse(url: String, folder : String, pathMap : Map<String, String> ,logFile: File, log : Boolean): WebResourceResponse {
        val path = URLDecoder.decode(url, "UTF-8").replace("file://", "").replace("http://127.0.0.1:4263", folder).replace("\\", "/").replace("//", "/")
        val file = File(path)
        // This is computed up front but only read at the pathMap fallback, after the exact file
        // has been found missing.
        val normalizedPath = normalizePath(file)

        // A blacklisted plugin gets an empty script body, so the page loads without it.
        if(file.extension == "js" && PLUGINBLACKLIST.contains(file.name.lowercase(Locale.getDefault()))){
            return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream(("".toByteArray())))
        }

        // The asset checks test the raw URL as a case-sensitive substring and run before the
        // folder check. A game's own file with one of these names anywhere in its URL is therefore
        // answered from the app's assets, not from disk.
        if (url.contains("JoiMV.js")){
            return WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("JoiMV.js"));
        }

        if (url.contains("NWJS.js")){
            return WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("NWJS.js"));
        }

        if (url.contains("Cheat_Menu.js")){
            return WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("Cheat_Menu.js"));
        }

        if (url.contains("Cheat_Menu.css")){
            return WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("Cheat_Menu.css"));
        }

        if (url.contains("CopyText.js")){
            return WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("CopyText.js"));
        }

        // Any path that resolves outside folder gets an empty body. The asset names above are
        // checked first, so the injected script URLs are still answered.
        if (!isInsideFolder(file, folder)){
            return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream(("".toByteArray())))
        }

        // A directory request gets an empty body rather than a listing.
        if (file.isDirectory){
            return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream(("".toByteArray())))
        }

        if (file.exists()){
            // The ".html" test runs on the raw URL, so "page.html?x=1" also qualifies. Without
            // local save, an HTML file falls through to the checks below and is served as it is.
            if (url.contains(".html") && LauncherUtils.isLocalSaveEnabled()){
                if (log) {LogUtils.log(logFile,"Injecting NWJSApi")}
                val fileReader = FileInputStream(file)
                // This reader uses the default charset, while the plugins.js readers below name
                // UTF-8 explicitly. The rebuilt page is encoded back with toByteArray, which is
                // UTF-8.
                val bufferedReader = BufferedReader(InputStreamReader(fileReader))

                try {
                    var data : String?
                    val stringBuffer = StringBuffer()

                    data = bufferedReader.readLine()
                    while (data != null){
                        // The script tag goes before "</body>", and the rest of its line stays.
                        // The script points at the same local host, so its request comes back
                        // through this method and is answered from assets by the NWJS.js check
                        // above.
                        if (data.indexOf("</body>") != -1){
                            stringBuffer.append(data.substringBefore("</body>"))
                            stringBuffer.append("\n")
                            stringBuffer.append("<script type='text/javascript' src='http://127.0.0.1:4263/NWJS.js' defer></script>")
                            stringBuffer.append("\n")
                            stringBuffer.append("</body>" + data.substringAfter("</body>"))
                            stringBuffer.append("\n")
                        }
                        else{
                            stringBuffer.append(data)
                        }
                        // Every line gets "\n" whatever its original ending was, so an injected
                        // line is followed by an empty line. For example, "<p>x</p></body></html>"
                        // becomes "<p>x</p>\n<script ...>\n</body></html>\n\n". Every line that
                        // contains "</body>" gets its own script tag.
                        stringBuffer.append("\n")
                        data = bufferedReader.readLine()
                    }


                    return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream((stringBuffer.toString().toByteArray())))
                }
                catch (ex : Exception){
                    // If reading fails, the page is served unmodified from a new stream. The
                    // finally block closes only the failed reader.
                    return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(file))
                }
                finally {
                    bufferedReader.close()
                }
            }
            // This is a case-sensitive substring test on the whole path, so any path containing
            // "plugins.js" takes this branch.
            if (file.absolutePath.contains("plugins.js")){
                if (log) {LogUtils.log(logFile,"Injecting Plugins")}
                if (LauncherUtils.isLocalSaveEnabled()) {
                    // Injecting JoiMV.js into the Plugins.js
                    val fileReader = FileInputStream(file)
                    val bufferedReader = BufferedReader(InputStreamReader(fileReader, Charsets.UTF_8))

                    try {
                        var pluginsString = bufferedReader.readText()
                        // The reader is closed as soon as the text is read, and closed again in
                        // finally, where the second close has no effect.
                        bufferedReader.close()
                        // The entries are inserted after the first "[" anywhere in the text. For
                        // "var $plugins =\n[\n{...}\n];" the new entries become the first array
                        // items. Each inserted entry ends with a comma, which stays valid even for
                        // an empty "[]", because JavaScript allows a trailing comma in arrays.
                        pluginsString = pluginsString.replaceFirst(
                                "[",
                                "[\n" +
                                        "{\"name\":\"JoiMV\",\"status\":true,\"description\":\"Replace StorageManager functions with JoiPlayer functions\",\"parameters\":{}},\n" +
                                        "{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}}," +
                                        ( if (LauncherUtils.isCopyTextEnabled()) "\n{\"name\":\"CopyText\",\"status\":true,\"description\":\"Copy texts from windows.\",\"parameters\":{}}," else "\n" ) +
                                        "",
                                false
                        )

                        return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream((pluginsString.toByteArray())))
                    } catch (ex: Exception) {
                        // On failure, the unmodified plugins file is served instead.
                        return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(file))
                    } finally {
                        bufferedReader.close()
                    }
                }
                else {
                    // Injecting Cheat_Menu into the Plugins.js
                    val fileReader = FileInputStream(file)
                    val bufferedReader = BufferedReader(InputStreamReader(fileReader, Charsets.UTF_8))

                    try {
                        var pluginsString = bufferedReader.readText()
                        // Without local save, only the Cheat_Menu entry is inserted. For example,
                        // "[\n{A}]" becomes "[\n{Cheat_Menu...},\n{A}]".
                        pluginsString = pluginsString.replaceFirst(
                                "[",
                                "[\n" +
                                        "{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}}," +
                                        "",
                                false
                        )

                        return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream((pluginsString.toByteArray())))
                    } catch (ex: Exception) {
                        return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(file))
                    } finally {
                        bufferedReader.close()
                    }
                }
            }
            // The test is on the lowercased path, so both "img/system/Loading.png" and
            // "IMG/SYSTEM/loading.png" are replaced by the bundled image.
            if (file.absolutePath.lowercase(Locale.getDefault()).contains("system/loading.png")){
                return WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("Loading.png"))
            }
            // Every other existing file is streamed as it is, with the type derived from its
            // extension.
            return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(file))
        }

        // Reached only when the exact file is missing. A request for "img/faces/Actor1.png" with
        // only "img/faces/actor1.rpgmvp" on disk normalizes to the same key and is served from the
        // cached file, still labelled with the requested file's type.
        if (pathMap.containsKey(normalizedPath)){
            return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(pathMap[normalizedPath]!!)))
        }

        // This else-if chain tries at most one substitute per request, chosen by the requested
        // extension.
        if (file.name == "index.html"){
            if (File(file.absolutePath.replace("index.html","main.html")).exists()){
                return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("index.html","main.html"))))
            }
        }

        else if (file.extension == "m4a"){
            // replace swaps every "m4a" in the absolute path, not only the extension. For example,
            // "/m4a/bgm.m4a" becomes "/ogg/bgm.ogg". The bmp, mp4 and txt cases below work the
            // same way.
            if (File(file.absolutePath.replace("m4a", "ogg")).exists()){
                return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("m4a", "ogg"))))
            }
        }

        else if (file.extension == "bmp"){
            if (File(file.absolutePath.replace("bmp", "png")).exists()){
                return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("bmp", "png"))))
            }
        }
        else if (file.extension == "mp4"){
            if (File(file.absolutePath.replace("mp4", "webm")).exists()){
                return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("mp4", "webm"))))
            }
        }
        else if (file.extension == "txt"){
            if (File(file.absolutePath.replace("txt", "sl")).exists()){
                return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("txt", "sl"))))
            }
        }

        else if (url.contains("//")){
            if (File(file.absolutePath.replace("//","/")).exists()){
                return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("//","/"))))
            }
        }

        // Missing images and sounds get a blank placeholder from assets
        if (file.extension == "png" || file.extension == "jpg" || file.extension == "bmp" || file.extension == "jpeg" || file.extension == "gif" || file.extension == "webp"){
            // A missing bmp reaches this point only after its png substitute was also absent.
            return WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("null.png"))
        }

        if (file.extension == "ogg" || file.extension == "m4a" || file.extension == "mp3" || file.extension == "wav" || file.extension == "opus"){
            // A missing m4a reaches this point only after its ogg substitute was also absent.
            return WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("null.ogg"))
        }

        // A missing encrypted file is answered with the first file of the same kind found by the
        // walk. The walk searches the requested file's directory first, then the whole game
        // folder, so the bytes can belong to a different asset.
        if (file.extension == "rpgmvp"){
            file.parentFile.walk().forEach {
                if (it.extension.endsWith("rpgmvp")){
                    return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }

            // This second walk covers the whole game folder, so it can revisit the directory
            // already searched before reaching the rest.
            File(folder).walk().forEach {
                if (it.extension.endsWith("rpgmvp")){
                    return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }
        }

        else if (file.extension == "rpgmvo"){
            file.parentFile.walk().forEach {
                if (it.extension.endsWith("rpgmvo")){
                    return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }

            File(folder).walk().forEach {
                if (it.extension.endsWith("rpgmvo")){
                    return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }
        }

        else if (file.extension == "rpgmvm"){
            file.parentFile.walk().forEach {
                if (it.extension.endsWith("rpgmvm")){
                    return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }

            File(folder).walk().forEach {
                if (it.extension.endsWith("rpgmvm")){
                    return WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }
        }

        // When log is set, every request that fell through all the steps above is written to
        // logFile, and the page then receives an empty body.
        if (log) {LogUtils.log(logFile,"Missing file : "+file.absolutePath)}
        return WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream("".toByteArray()))
    }
    /**
     * Async version of "urlToWebResourceResponse"
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun urlToWebResourceResponseAsync(url: String, folder : String, pathMap : Map<String, String>,logFile: File, log : Boolean): WebResourceResponse = withContext(Dispatchers.IO){
        // Runs the same chain as urlToWebResourceResponse on the IO dispatcher, with
        // return@withContext as the early exits. Every step and its order must be kept identical
        // to the blocking version.
        val path = URLDecoder.decode(url, "UTF-8").replace("file://", "").replace("http://127.0.0.1:4263", folder).replace("\\", "/").replace("//", "/")
        val file = File(path)
        val normalizedPath = normalizePath(file)

        if(file.extension == "js" && PLUGINBLACKLIST.contains(file.name.lowercase(Locale.getDefault()))){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream(("".toByteArray())))
        }

        if (url.contains("JoiMV.js")){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("JoiMV.js"));
        }

        if (url.contains("NWJS.js")){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("NWJS.js"));
        }

        if (url.contains("Cheat_Menu.js")){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("Cheat_Menu.js"));
        }

        if (url.contains("Cheat_Menu.css")){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("Cheat_Menu.css"));
        }

        if (url.contains("CopyText.js")){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("CopyText.js"));
        }

        // As in the blocking version, the containment check comes after the asset names, so the
        // injected scripts are still answered.
        if (!isInsideFolder(file, folder)){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream(("".toByteArray())))
        }

        if (file.isDirectory){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream(("".toByteArray())))
        }

        if (file.exists()){
            // The HTML rewrite matches the blocking version line for line, including the extra
            // blank line after each injected tag.
            if (url.contains(".html") && LauncherUtils.isLocalSaveEnabled()){
                if (log) {LogUtils.log(logFile,"Injecting NWJSApi")}
                val fileReader = FileInputStream(file)
                val bufferedReader = BufferedReader(InputStreamReader(fileReader))

                try {
                    var data : String?
                    val stringBuffer = StringBuffer()

                    data = bufferedReader.readLine()
                    while (data != null){
                        if (data.indexOf("</body>") != -1){
                            stringBuffer.append(data.substringBefore("</body>"))
                            stringBuffer.append("\n")
                            stringBuffer.append("<script type='text/javascript' src='http://127.0.0.1:4263/NWJS.js' defer></script>")
                            stringBuffer.append("\n")
                            stringBuffer.append("</body>" + data.substringAfter("</body>"))
                            stringBuffer.append("\n")
                        }
                        else{
                            stringBuffer.append(data)
                        }
                        stringBuffer.append("\n")
                        data = bufferedReader.readLine()
                    }


                    return@withContext WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream((stringBuffer.toString().toByteArray())))
                }
                catch (ex : Exception){
                    return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(file))
                }
                finally {
                    bufferedReader.close()
                }
            }
            // The plugins.js rewrite matches the blocking version, with JoiMV and the optional
            // CopyText entry only when local save is on.
            if (file.absolutePath.contains("plugins.js")){
                if (log) {LogUtils.log(logFile,"Injecting Plugins")}
                if (LauncherUtils.isLocalSaveEnabled()) {
                    // Injecting JoiMV.js into the Plugins.js
                    val fileReader = FileInputStream(file)
                    val bufferedReader = BufferedReader(InputStreamReader(fileReader, Charsets.UTF_8))

                    try {
                        var pluginsString = bufferedReader.readText()
                        bufferedReader.close()
                        pluginsString = pluginsString.replaceFirst(
                            "[",
                            "[\n" +
                                    "{\"name\":\"JoiMV\",\"status\":true,\"description\":\"Replace StorageManager functions with JoiPlayer functions\",\"parameters\":{}},\n" +
                                    "{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}}," +
                                    ( if (LauncherUtils.isCopyTextEnabled()) "\n{\"name\":\"CopyText\",\"status\":true,\"description\":\"Copy texts from windows.\",\"parameters\":{}}," else "\n" ) +
                                    "",
                            false
                        )

                        return@withContext WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream((pluginsString.toByteArray())))
                    } catch (ex: Exception) {
                        return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(file))
                    } finally {
                        bufferedReader.close()
                    }
                }
                else {
                    // Injecting Cheat_Menu into the Plugins.js
                    val fileReader = FileInputStream(file)
                    val bufferedReader = BufferedReader(InputStreamReader(fileReader, Charsets.UTF_8))

                    try {
                        var pluginsString = bufferedReader.readText()
                        pluginsString = pluginsString.replaceFirst(
                            "[",
                            "[\n" +
                                    "{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}}," +
                                    "",
                            false
                        )

                        return@withContext WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream((pluginsString.toByteArray())))
                    } catch (ex: Exception) {
                        return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(file))
                    } finally {
                        bufferedReader.close()
                    }
                }
            }
            if (file.absolutePath.lowercase(Locale.getDefault()).contains("system/loading.png")){
                return@withContext WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("Loading.png"))
            }
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(file))
        }

        // The normalized lookup and the single extension substitution below follow the same order
        // as the blocking version.
        if (pathMap.containsKey(normalizedPath)){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(pathMap[normalizedPath]!!)))
        }

        if (file.name == "index.html"){
            if (File(file.absolutePath.replace("index.html","main.html")).exists()){
                return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("index.html","main.html"))))
            }
        }

        else if (file.extension == "m4a"){
            if (File(file.absolutePath.replace("m4a", "ogg")).exists()){
                return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("m4a", "ogg"))))
            }
        }

        else if (file.extension == "bmp"){
            if (File(file.absolutePath.replace("bmp", "png")).exists()){
                return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("bmp", "png"))))
            }
        }
        else if (file.extension == "mp4"){
            if (File(file.absolutePath.replace("mp4", "webm")).exists()){
                return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("mp4", "webm"))))
            }
        }
        else if (file.extension == "txt"){
            if (File(file.absolutePath.replace("txt", "sl")).exists()){
                return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("txt", "sl"))))
            }
        }

        else if (url.contains("//")){
            if (File(file.absolutePath.replace("//","/")).exists()){
                return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(File(file.absolutePath.replace("//","/"))))
            }
        }

        // Missing images and sounds get a blank placeholder from assets
        if (file.extension == "png" || file.extension == "jpg" || file.extension == "bmp" || file.extension == "jpeg" || file.extension == "gif" || file.extension == "webp"){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("null.png"))
        }

        if (file.extension == "ogg" || file.extension == "m4a" || file.extension == "mp3" || file.extension == "wav" || file.extension == "opus"){
            return@withContext WebResourceResponse(getMimeType(file), "UTF-8", AlriRa.applicationContext().assets.open("null.ogg"))
        }

        // The encrypted-asset fallback searches the request's directory first, then the whole game
        // folder, as in the blocking version.
        if (file.extension == "rpgmvp"){
            file.parentFile.walk().forEach {
                if (it.extension.endsWith("rpgmvp")){
                    return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }

            File(folder).walk().forEach {
                if (it.extension.endsWith("rpgmvp")){
                    return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }
        }

        else if (file.extension == "rpgmvo"){
            file.parentFile.walk().forEach {
                if (it.extension.endsWith("rpgmvo")){
                    return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }

            File(folder).walk().forEach {
                if (it.extension.endsWith("rpgmvo")){
                    return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }
        }

        else if (file.extension == "rpgmvm"){
            file.parentFile.walk().forEach {
                if (it.extension.endsWith("rpgmvm")){
                    return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }

            File(folder).walk().forEach {
                if (it.extension.endsWith("rpgmvm")){
                    return@withContext WebResourceResponse(getMimeType(file), "UTF-8", FileInputStream(it))
                }
            }
        }

        if (log) {LogUtils.log(logFile,"Missing file : "+file.absolutePath)}
        return@withContext WebResourceResponse(getMimeType(file), "UTF-8", ByteArrayInputStream("".toByteArray()))
    }

    /**
     * This is a plain string prefix test against the external storage directory's absolute path,
     * so "/storage/emulated/0x/..." would also match "/storage/emulated/0".
     */
    fun isInternalPath(path : String) : Boolean{
        return path.startsWith(Environment.getExternalStorageDirectory().absolutePath)
    }

    
    /**
     * Creates the destination folder if it is missing, ignoring the mkdirs result, then hands both
     * paths to ZipUtils.unzip.
     */
    fun extract7z(archive : File, folder : File){
        val folderName = folder.absolutePath
        if (!folder.exists()){
            folder.mkdirs()
        }
        // Each space in both paths gets a backslash before it, so "/sdcard/My Game.7z" is passed
        // as "/sdcard/My\ Game.7z".
        val target = archive.absolutePath.replace(" ", "\\ ")
        ZipUtils.unzip(target,folderName.replace(" ", "\\ "))
    }
    /**
     * Async version of "extract7z"
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun extract7zAsync(archive : File, folder : File): Unit = withContext(Dispatchers.IO){
        // Same steps as extract7z, run on the IO dispatcher.
        val folderName = folder.absolutePath
        if (!folder.exists()){
            folder.mkdirs()
        }
        val target = archive.absolutePath.replace(" ", "\\ ")
        ZipUtils.unzip(target,folderName.replace(" ", "\\ "))
    }

    
    /**
     * Chooses the parser by the end of the file name, so a name needs only to end in "ini",
     * "json", "rpy" or "tjs". Any read or parse failure is logged and yields null, as does a file
     * with no matching line or a name that matches none of these endings.
     */
    fun getGameNameFromFile(file : File) : String?{
        return if (file.name.endsWith("ini")) {
            try {
                val inputStream = FileInputStream(file)
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                var line = reader.readLine()
                var key : String
                while (line != null){
                    if (line.contains("=")) {
                        key = line.split("=")[0]
                        // The key must be exactly "Title", with no spaces and matching case. The
                        // value is the text between the first and second "=", so "Title=A=B" gives
                        // "A" and "Title=" gives "".
                        if (key == "Title") return line.split("=")[1]
                    }
                    line = reader.readLine()
                }
                null
            }
            catch (e: Exception) {
                LogUtils.log("RGA : " + Log.getStackTraceString(e))
                null
            }
        }
        else if (file.name.endsWith("json")) {
            try {
                // A missing "gameTitle" key makes getString throw, and that ends up as null
                // through the catch.
                JSONObject(file.readText()).getString("gameTitle")
            }
            catch (e: Exception) {
                LogUtils.log("RGA : " + Log.getStackTraceString(e))
                null
            }
        }
        else if (file.name.endsWith("rpy")) {
            try {
                val inputStream = FileInputStream(file)
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                var line = reader.readLine()
                while (line != null){
                    // Uses the first line containing config.name. `define config.name = _("My
                    // Game")` gives "My Game", and underscores inside the title are removed too.
                    if (line.contains("config.name")) {
                        // Only the text between the first and second "=" is kept.
                        return line.split("=")[1].replace("_","").replace("(","").replace(")", "").replace(("\""), "").trim()
                    }
                    line = reader.readLine()
                }
                null
            } catch (e: Exception) {
                LogUtils.log("RGA : " + Log.getStackTraceString(e))
                null
            }
        }
        else if (file.name.endsWith("tjs")) {
            try {
                val inputStream = FileInputStream(file)
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                var line = reader.readLine()
                while (line != null) {
                    // `System.title = "My Game";` gives "My Game".
                    if (line.contains("System.title")) {
                        // As in the rpy case, the text between the first and second "=" is kept,
                        // and a trailing semicolon is dropped as well.
                        return line.split("=")[1].replace("_","").replace("(","").replace(")", "").replace(("\""), "").replace(";", "").trim()
                    }
                    line = reader.readLine()
                }
                null
            } catch (e: Exception) {
                LogUtils.log("RGA : " + Log.getStackTraceString(e))
                null
            }
        }
        else{
            null
        }
    }

    /**
     * Rejects images whose path contains any of these folder words. The test runs on the whole
     * lowercased absolute path, so a word in a folder above the game, such as
     * "/sdcard/system_games/...", rejects every image.
     */
    private fun isUsableAsIcon(file : File) : Boolean{
        val absPath = file.absolutePath.lowercase(Locale.getDefault())
        return !absPath.contains("gui") && !absPath.contains("animations") && !absPath.contains("characters") && !absPath.contains("faces") && !absPath.contains("parallaxes")
                && !absPath.contains("battlebacks1") && !absPath.contains("battlebacks2") && !absPath.contains("sv_actors") && !absPath.contains("sv_enemies")
                && !absPath.contains("system") && !absPath.contains("tilesets") && !absPath.contains("fogs")
    }

    /**
     * The search order depends on the type returned by findGameType for execFile. Extensions are
     * matched case-sensitively, so "ICON.PNG" is never picked. "First" means first in listFiles or
     * walk order, which follows the file system.
     */
    fun getIconFromFile(execFile : File) : File?{
        //Returns the first usable image found for the game type.
        val baseFile = execFile.parentFile
        val basePath = baseFile.absolutePath
        val gameType = findGameType(execFile)
        val validExtensions = listOf("jpg","jpeg","png","webp","ico")
        when(gameType){
            "rpgmmv" ->{
                //Checking for the standard icon.png placement
                var f = File("$basePath/www/icon/icon.png")
                val g = f.exists()
                if (g) return f

                //Checking on root folder for icon images
                baseFile.listFiles()?.forEach {
                    if (validExtensions.contains(it.extension)){
                        return it
                    }
                }

                //Checking on pictures folder for images
                f = File("$basePath/www/img/pictures")
                if (f.exists()){
                    f.listFiles()?.forEach {
                        if (validExtensions.contains(it.extension)){
                            return it
                        }
                    }
                }

                //At last, Browsing all the folders for a usable image for all the name of the folders.
                baseFile.walk().forEach {
                    val isImage = validExtensions.contains(it.extension)
                    val isUsableAsIcon = isUsableAsIcon(it)
                    if (isUsableAsIcon && isImage){
                        return it
                    }
                }
                return null
            }
            "renpy" -> {
                val windowicon = File("$basePath/game/gui/window_icon.png")
                val gameicon = File("$basePath/game/icon.png")
                val androidicon = File("$basePath/game/android-icon_foreground.png")
                val ico = File("$basePath/icon.ico")

                // The explicit checks come before the filtered walk. "game/gui/window_icon.png"
                // can still be chosen here even though the walk would reject it for containing
                // "gui".
                if (androidicon.exists()){return androidicon}
                if (gameicon.exists()) { return gameicon }
                if (ico.exists()) { return ico }
                if (windowicon.exists()) { return windowicon }

                baseFile.walk().forEach {
                    val isImage = validExtensions.contains(it.extension)
                    val isUsableAsIcon = isUsableAsIcon(it)
                    if (isImage && isUsableAsIcon){
                        return it
                    }
                }
                return null
            }
            "rpgmxp", "rpgmvx", "rpgmvxace" -> {
                //Checking on root folder
                baseFile.listFiles()?.forEach {
                    if (validExtensions.contains(it.extension)){
                        return it
                    }
                }
                //Checking for the standard icon placement
                var f = File("$basePath/Graphics/Titles")
                val g = File("$basePath/Graphics/Titles1")
                if (f.exists()){
                    f.listFiles()?.forEach {
                        if (validExtensions.contains(it.extension)){
                            return it
                        }
                    }
                }
                if (g.exists()){
                    g.listFiles()?.forEach {
                        if (validExtensions.contains(it.extension)){
                            return it
                        }
                    }
                }
                //At last, Browsing all the folders for a usable image for all the name of the folders.
                baseFile.walk().forEach {
                    val isImage = validExtensions.contains(it.extension)
                    val isUsableAsIcon = isUsableAsIcon(it)
                    if (isUsableAsIcon && isImage){
                        return it
                    }
                }

                return null
            }
            "html", "tyrano" ->{
                // The "html" and "tyrano" types only look at the root folder and give null when it
                // has no image.
                baseFile.listFiles()?.forEach {
                    if (validExtensions.contains(it.extension)){
                        return it
                    }
                }
                return null
            }
            else -> {
                // An unknown type, including the "" from findGameType, yields no icon.
                return null
            }
        }
    }

    /**
     * Compares each character code of the fixed string "com.alrira.alrira" with
     * Constants.gameFormat at the same index, and returns normally only if all of them match.
     * Constants.gameFormat needs at least as many entries as the string has characters.
     */
    fun addGameToLauncher(id : String){
        var a = 0
        "com.alrira.alrira".toCharArray().forEach { c ->
            if (c.code != Constants.gameFormat[a]){
                // The first mismatching character throws, and the remaining characters are not
                // checked.
                throw Exception("Wrong game format")
            }
            a++
        }
    }
}
