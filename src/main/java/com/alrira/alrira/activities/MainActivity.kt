package com.alrira.alrira.activities

import android.content.Context
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser

import com.alrira.alrira.R
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.FileUtils
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.LogUtils

import io.paperdb.Paper

import java.io.File
import java.util.LinkedHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters

class MainActivity : AppCompatActivity() {
    suspend fun saveGameMap() {
        val games = LauncherUtils.getGameListAsync()
        // A LinkedHashMap keeps the list order, and a repeated id keeps the later entry in the
        // first entry's position.
        val tmpGames = LinkedHashMap<String, Game>()

        for (i in games) {
            // Games whose folder no longer exists on disk are left out, so the stored map holds
            // only installed games.
            if (!File(i.folder).exists()) continue

            tmpGames[i.id] = i
        }

        // Replaces the whole stored map under the "gMap" key.
        Paper.book().write("gMap", tmpGames)
    }

    inner class RestoreDialogAction(val activity: MainActivity, val progText: AppCompatTextView,
        val progDialog: MaterialDialog, val zPass: CharArray, val zParams: ZipParameters,
        val zParamsE: ZipParameters) : (MaterialDialog) -> Unit {

        inner class RestoreFileChosen : (MaterialDialog, File) -> Unit {
            override fun invoke(dialog: MaterialDialog, file: File) {
                // Directories can reach this callback because the filter keeps them visible for
                // navigation; only a regular file starts a restore.
                if (!file.isFile) return

                progText.text = activity.translatedActivity.
                getString(R.string.restoring)
                progDialog.show()

                val bd = File(activity.cacheDir.absolutePath + File.separator +
                    "backup")

                activity.coroutineScope.async(Dispatchers.IO) {
                    // The backup holds one archive per app directory
                    val bf = ZipFile(file, zPass)
                    // Staging goes under cacheDir/backup, which is deleted again on completion
                    // whether or not the restore worked.
                    if (!bd.exists()) bd.mkdirs()
                    bf.extractAll(bd.absolutePath)

                    // The backup holds three nested archives, each unpacked over its own app
                    // directory; a missing one makes this block fail and the completion report
                    // failure.
                    val cf = ZipFile(bd.absolutePath + File.separator +
                        "cache.joiback")
                    val ff = ZipFile(bd.absolutePath + File.separator +
                        "ff.joiback")
                    val eff = ZipFile(bd.absolutePath + File.separator +
                        "eff.joiback")
                    cf.extractAll(activity.cacheDir.absolutePath)
                    ff.extractAll(activity.filesDir.absolutePath)
                    eff.extractAll(activity.getExternalFilesDir(null)!!.absolutePath)
                }.invokeOnCompletion {
                    progDialog.dismiss()

                    // Staging cleanup runs before the result is reported, and its own error is
                    // only logged so it cannot turn a successful restore into a failure.
                    try {
                        if (bd.exists()) FileUtils.deleteDir(bd)
                    } catch (e: Exception) {
                        LogUtils.log(Log.getStackTraceString(e))
                    }

                    if (it == null) {
                        // Completion may run off the main thread, so result dialogs are posted to
                        // the UI thread.
                        activity.runOnUiThread(RestoreSucceeded())
                    } else {
                        LogUtils.log(Log.getStackTraceString(it))

                        activity.runOnUiThread(RestoreFailed())
                    }
                }
            }

            inner class RestoreSucceeded : Runnable {
                override fun run() {
                    val dialog = MaterialDialog(activity)
                    dialog.message(R.string.restore_succeeded)
                    dialog.positiveButton(R.string.ok, click = DismissDialog())
                    dialog.show()
                }
            }

            inner class RestoreFailed : Runnable {
                override fun run() {
                    val dialog = MaterialDialog(activity)
                    dialog.message(R.string.restore_failed)
                    dialog.positiveButton(R.string.ok, click = DismissDialog())
                    dialog.show()
                }
            }
        }

        override fun invoke(it: MaterialDialog) {
            val dialog = MaterialDialog(activity.translatedActivity)
            dialog.title(R.string.restore)
            dialog.message(R.string.restore_msg)
            dialog.fileChooser(activity, filter = JoibackFilter(),
                selection = RestoreFileChosen())
            dialog.show()
        }
    }

    class DismissDialog : (MaterialDialog) -> Unit {
        override fun invoke(it: MaterialDialog) {

            it.dismiss()

        }
    }

    inner class JoibackFilter : (File) -> Boolean {
        override fun invoke(file: File) : Boolean {
            // Directories pass so the chooser can browse into them; extension matching is
            // case-sensitive.
            return file.isDirectory || file.extension == "joiback"

        }
    }

    inner class LoginCancelledAction(private val wDialog: MaterialDialog,
                                     private val context: Context) : (MaterialDialog) -> Unit {
        override fun invoke(it: MaterialDialog) {

                wDialog.dismiss()

                val dialog = MaterialDialog(context)

                dialog.message(R.string.login_cancelled)

                dialog.positiveButton(R.string.ok, click = DismissDialog())

                dialog.show()

        }
    }

    class CancelDialog : (MaterialDialog) -> Unit {
        override fun invoke(dialog: MaterialDialog) {
            // Cancel rather than dismiss, so any cancel listener on the dialog runs.
            dialog.cancel()

        }
    }

    inner class RgaFilter : (File) -> Boolean {
        override fun invoke(file: File) : Boolean {
            return (file.isDirectory || file.extension == "rga")

        }
    }
}
