/*
 * Reads game metadata from an archive's game.cfg, extracts whole archives or single entries, packs
 * a folder into an archive and checks archive validity, all through zip4j. Each blocking operation
 * has a suspend twin that runs it on Dispatchers.IO. Extraction and packing report progress to an
 * optional ProgressBar. Paths built from the game id or from directory entry names are checked
 * with isInside so they stay under their base directory. Failures are logged through LogUtils and
 * returned as null or false instead of being thrown.
 */
package com.alrira.alrira.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ProgressBar
import com.alrira.alrira.AlriRa
import com.alrira.alrira.models.Game
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.progress.ProgressMonitor

object RGA {

    /**
     * Parses the key=value lines of the archive's game.cfg into a Game. A missing entry, an
     * unreadable stream or a rejected id is logged and yields null.
     */
    fun getGame(zF: ZipFile): Game? {
        var title = ""
        var id = ""
        var execFile = ""
        var icon = ""
        var version = ""
        var type = ""

        try {
            val iS = zF.getInputStream(zF.getFileHeader("game.cfg"))
            val reader = BufferedReader(
                InputStreamReader(
                    iS,
                    "UTF-8"
                )
            )

            var line = reader.readLine()
            while (line != null) {
                if (line.contains("=")) {
                    // Only the first two pieces are used, so "title=a=b" sets title to "a". Lines
                    // without "=" and unknown keys are skipped, and a repeated key keeps its last
                    // value.
                    val data = line.split("=")
                    when {
                        data[0].contentEquals("title") -> title = data[1]
                        data[0].contentEquals("id") -> id = data[1]
                        data[0].contentEquals("execFile") -> execFile = data[1]
                        data[0].contentEquals("icon") -> icon = data[1]
                        data[0].contentEquals("version") -> version = data[1]
                        data[0].contentEquals("type") -> type = data[1]
                    }
                }

                line = reader.readLine()
            }
            reader.close()

            // An absent or blank id is replaced by one generated from the title, so the game
            // folder below still gets a name.
            if (id.isBlank()) {
                id = LauncherUtils.generateID(title)
            }

            val baseFolder = AlriRa.applicationContext().getExternalFilesDir(null)!!
            val gameFolder = baseFolder.absolutePath + File.separator + id

            // Rejects ids that escape the app's external files folder, such as "../x", whose
            // canonical path leaves the base. An id that resolves to the base itself also fails,
            // because a separator must follow the base path.
            if (!isInside(baseFolder, File(gameFolder))) {
                throw IllegalArgumentException("Invalid game id : $id")
            }

            return Game(title, id, gameFolder, execFile, icon, version, type)
        } catch (e: Exception) {
            LogUtils.log("RGA : " + Log.getStackTraceString(e))
        }

        return null
    }

    /**
     * Gives the same result as getGame, but runs on the IO dispatcher so reading the archive does
     * not block the caller's thread.
     */
    suspend fun getGameAsync(file: ZipFile): Game? {
        return withContext(Dispatchers.IO) {
            getGame(file)
        }
    }

    /**
     * Extracts every entry into dir and returns true only when no entry failed. A failing entry is
     * logged and skipped so the remaining entries still extract.
     */
    fun unrga(context: Context, zF: ZipFile, dir: File, progressBar: ProgressBar?): Boolean {
        if (!dir.exists())
            dir.mkdirs()

        if (!zF.file.exists()) {
            LogUtils.log("RGA : File " + zF.file.absolutePath + " does not exists.")
            return false
        }

        LogUtils.log("RGA : Extracting " + zF.file.name)
        val uiHandler = Handler(Looper.getMainLooper())

        var extractedSize = 0F
        var progress = 0F
        val headerList = zF.fileHeaders
        var errorCount = headerList.size

        val totalSize = FileInputStream(zF.file).use { it.available() }

        // Makes zip4j extract each entry on this thread, so extractFile returns after the entry is
        // written rather than working in the background.
        zF.isRunInThread = false

        val failedEntries = ArrayList<String>()

        for (h in headerList) {
            var name = h.fileName
            if (!h.isFileNameUTF8Encoded) {
                name = String(h.fileName.toByteArray(Charsets.UTF_8), Charsets.UTF_8)
            }

            // Percentage of compressed bytes finished before this entry. For example, 500 of 2000
            // gives 25. It is computed before this entry's size is added.
            progress = extractedSize / totalSize * 100

            try {
                if (!h.isDirectory) {
                    zF.extractFile(h, dir.absolutePath, name)

                    // Wait until zip4j has finished with this entry
                    while (zF.progressMonitor.state == ProgressMonitor.State.BUSY) {}

                    // The bar is a view, so its update is posted to the main looper instead of
                    // being set directly from the calling thread.
                    uiHandler.post {
                        progressBar?.progress = progress.roundToInt()
                    }

                    extractedSize += h.compressedSize
                    errorCount -= 1
                } else {
                    val folder = File(dir.absolutePath + File.separator + name)
                    // Directory names are resolved against dir and refused if their canonical path
                    // leaves it. An entry like "../out" therefore lands in failedEntries instead
                    // of creating a folder outside dir.
                    if (!isInside(dir, folder)) {
                        throw IllegalArgumentException("Invalid entry name : $name")
                    }
                    folder.mkdirs()
                    errorCount -= 1
                }
            } catch (e: Exception) {
                failedEntries.add(h.fileName)
                LogUtils.log("Could not extract : " + h.fileName + ". Exception : " + e.message)
            }
        }

        if (failedEntries.isNotEmpty()) {
            LogUtils.log("RGA : Could not extract " + failedEntries.size + " file(s)")
        }

        LogUtils.log("RGA : File " + zF.file.absolutePath + " extracted. Error count = " + errorCount)
        return failedEntries.isEmpty()
    }

    suspend fun unrgaAsync(context: Context, zF: ZipFile, dir: File, progressBar: ProgressBar?): Boolean {
        return withContext(Dispatchers.IO) {
            unrga(context, zF, dir, progressBar)
        }
    }

    /**
     * Packs the contents of dir into zF's file, replacing any existing archive. Returns false when
     * dir is missing, when an exception occurs, or when zip4j reports a result other than SUCCESS.
     */
    fun rga(zF: ZipFile, dir: File, progressBar: ProgressBar?): Boolean {
        try {
            val destFile = zF.file
            val srcDir = dir

            if (!srcDir.exists())
                return false

            if (destFile.exists()) {
                destFile.delete()
            }

            val params = ZipParameters()
            // Adds the folder's children at the archive root rather than under a folder named
            // after dir.
            params.isIncludeRootFolder = false

            zF.isRunInThread = true
            zF.addFolder(srcDir, params)

            // Polls every 10 ms while the background task runs, copying its percentage into the
            // bar.
            while (zF.progressMonitor.state == ProgressMonitor.State.BUSY) {
                progressBar?.progress = zF.progressMonitor.percentDone
                Thread.sleep(10)
            }
            // The archive is written in the background; its result tells whether it succeeded
            if (zF.progressMonitor.result != ProgressMonitor.Result.SUCCESS)
                return false
        } catch (e: Exception) {
            return false
        }

        return true
    }

    suspend fun rgaAsync(zF: ZipFile, dir: File, progressBar: ProgressBar?): Boolean {
        return withContext(Dispatchers.IO) {
            rga(zF, dir, progressBar)
        }
    }

    /**
     * Writes one named entry under destination's parent directory, after removing any existing
     * destination and creating missing parent folders. Returns false if the archive is missing or
     * extraction throws.
     */
    fun extractFile(entryName: String, zF: ZipFile, destination: File): Boolean {
        if (!zF.file.exists()) {
            LogUtils.log("RGA : File " + zF.file.absolutePath + " does not exists.")
            return false
        }

        if (destination.exists())
            destination.delete()

        if (!destination.parentFile.exists())
            destination.parentFile.mkdirs()

        try {
            // A busy monitor means this ZipFile is still running another task, so a second ZipFile
            // is opened on the same file to extract this entry.
            if (zF.progressMonitor.state == ProgressMonitor.State.BUSY) {
                LogUtils.log("RGA : Zip4j is busy. Creating new ZipFile to extract file.")

                val nZF = ZipFile(zF.file)

                nZF.extractFile(entryName, destination.parentFile.absolutePath)
            } else {
                zF.extractFile(entryName, destination.parentFile.absolutePath)
            }
        } catch (e: Exception) {
            LogUtils.log("RGA : " + Log.getStackTraceString(e))
            return false
        }

        LogUtils.log("RGA : File " + destination.absolutePath + " extracted.")
        return true
    }

    suspend fun extractFileAsync(entryName: String, zF: ZipFile, destination: File): Boolean {
        return withContext(Dispatchers.IO) {
            extractFile(entryName, zF, destination)
        }
    }

    /**
     * Asks zip4j whether the file is a readable zip archive; an exception counts as invalid.
     */
    fun isValid(zF: ZipFile): Boolean {
        try {
            return zF.isValidZipFile
        } catch (e: Exception) {
            LogUtils.log("RGA : " + Log.getStackTraceString(e))
            return false
        }
    }

    suspend fun isValidAsync(zF: ZipFile): Boolean {
        return withContext(Dispatchers.IO) {
            isValid(zF)
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Returns
     * true only when target lies strictly below base.
     */
    private fun isInside(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }
}
