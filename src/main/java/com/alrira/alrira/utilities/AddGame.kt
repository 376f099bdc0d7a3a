/*
 * Imports one game archive, reporting the outcome to the caller through the two BooleanRef flags
 * while a modal, non-cancelable progress dialog is shown. The game's metadata is read with RGA,
 * and its id is checked against the games already listed. The icon path is confirmed to lie inside
 * the app's external files directory before the archive is extracted. An icon is then written, and
 * only a new id is stored in the Paper "gMap" map and appended to the list. The user then sees a
 * failure, added or updated message, and the RecyclerView gets a fresh adapter over the list.
 */
package com.alrira.alrira.utilities

import android.content.Context
import android.util.Log
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.R
import com.alrira.alrira.adapters.GameListAdapter
import com.alrira.alrira.models.Game
import io.paperdb.Paper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import net.lingala.zip4j.ZipFile

suspend fun addGame(context: Context, file: ZipFile, games: MutableList<Game>, idExist: Ref.BooleanRef, succ: Ref.BooleanRef, recyclerView: RecyclerView) {
    val progDialog = MaterialDialog(context).cancelable(false).customView(R.layout.dialog_progress)
    val progressBar = progDialog.getCustomView().findViewById<ProgressBar>(R.id.dialogProgressBar)

    progDialog.show()

    try {
        // A null result skips the whole import block.
        val game = RGA.getGameAsync(file)
        game?.let { importedGame ->
            games.forEach { existing ->
                if (existing.id.contentEquals(importedGame.id)) {
                    idExist.element = true
                }
            }
            val filesDir = context.getExternalFilesDir(null)!!
            val iconFile = File(filesDir.absolutePath + File.separator + importedGame.id + File.separator + "icon.png")
            // Canonical paths resolve "..", so an id such as "../x" lands outside filesDir and is
            // rejected before anything is written.
            if (!isInsideDir(filesDir, iconFile)) {
                throw IllegalArgumentException("Invalid game id: ${importedGame.id}")
            }
            val gameFolder = File(importedGame.folder!!)
            // A false result becomes an exception, so the catch below marks the import as failed.
            if (!RGA.unrgaAsync(context, file, gameFolder, progressBar))
                throw IOException("Could not extract every file of ${file.file.name}")
            val extractIcon = RGA.extractFile(importedGame.icon!!, file, iconFile);
            if(!extractIcon) {
                // The archive has no usable icon, so the bundled default icon is used
                withContext(Dispatchers.IO) {
                    val iconInputStream = context.assets.open("icon.png")
                    FileUtils.writeIsToFileAsync(iconInputStream, iconFile)
                }
            }

            if (!idExist.element) {
                // Read without a default, so this relies on "gMap" already being stored.
                val tmpMap: MutableMap<String, Game> = Paper.book().read("gMap")
                tmpMap[importedGame.id] = importedGame
                Paper.book().write("gMap", tmpMap)
                games.add(importedGame)
                LogUtils.log("Launcher : ${file.file.name} is added to the launcher")
            }
            // Success is set only after extraction, icon writing and storage all finished without
            // throwing.
            succ.element = true
        }
    } catch (e: Exception) {
        // Any exception above ends up here, so earlier partial work such as extracted files is
        // left in place.
        succ.element = false
        LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
    }

    if(!succ.element) {
        progDialog.dismiss()
        MaterialDialog(context)
            .message(R.string.cant_read_file)
            .positiveButton(R.string.ok, click = { dialog -> dialog.dismiss() })
            .show()
    } else {
        progDialog.dismiss()
    }

    if (succ.element) {
        if(!idExist.element) {
            MaterialDialog(context)
                .message(R.string.add_game_suc)
                .positiveButton(R.string.ok, click = { dialog -> dialog.dismiss() })
                .show()
        } else {
            MaterialDialog(context)
                .message(R.string.add_game_suc_upd)
                .positiveButton(R.string.ok, click = { dialog -> dialog.dismiss() })
                .show()
        }
    }
    // Replaced on every call, whatever the outcome, so the list reflects any game added above.
    recyclerView.adapter =
        GameListAdapter(games)

}

private fun isInsideDir(base: File, target: File): Boolean {
    val basePath = base.canonicalPath
    val targetPath = target.canonicalPath
    // The trailing separator stops a sibling such as "/files2" from matching "/files", and rejects
    // the base itself.
    return targetPath.startsWith(basePath + File.separator)
}
