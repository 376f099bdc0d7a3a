/*
 * Runs when a target folder is chosen for exporting a game. On the main thread it shows a progress
 * dialog and writes a game.cfg with the game's title, id, execFile, version and type into the game
 * folder. It puts a copy of the icon at icon.png there, then packs the folder into <id>.rga inside
 * the chosen folder with RGA. It reads the archive back to check that it yields a game, and ends
 * with a success or failure dialog.
 */
package com.alrira.alrira.adapters

import android.content.Context
import android.util.Log
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.AlriRa
import com.alrira.alrira.R
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.FileUtils
import com.alrira.alrira.utilities.LogUtils
import com.alrira.alrira.utilities.RGA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import net.lingala.zip4j.ZipFile
import java.io.ByteArrayInputStream
import java.io.File

internal class ExportFolderSelectedCallback(private val chooserDialog: MaterialDialog,
                         private val fileFilter: (File) -> Boolean,
                         private val ctx: Context,
                         private val item: Game) : (MaterialDialog, File) -> Unit {

    override fun invoke(
        dialog: MaterialDialog,
        exportDir: File
    ) {
        // The work runs in the scope from AlriRa rather than one tied to this dialog; exportGame
        // suspends at each file step.
        AlriRa.getCoroutineScope().async(context = Dispatchers.Main) {
            exportGame(exportDir)
        }
    }

    private suspend fun exportGame(exportDir: File) {
        val progDialog = MaterialDialog(chooserDialog.context)
                .cancelable(false)
                .customView(R.layout.dialog_progress)

        var progressBar = progDialog.getCustomView().findViewById<ProgressBar>(R.id.dialogProgressBar)

        progDialog.getCustomView().findViewById<AppCompatTextView>(R.id.dialogProgressText).text = ctx.getText(R.string.exporting_game)

        progDialog.show()

        var succ = true;

        // A failure on the way ends in the failure dialog, so the progress dialog never stays up.
        try {
            //Create game.cfg
            var cfg: String = "title=${item.title}\n" + "id=${item.id}\n" +
                    "execFile=${item.execFile}\n" + "icon=icon.png\n" +
                    "version=${item.version}\n" + "type=${item.type}"

            val cfgStream = ByteArrayInputStream(cfg.toByteArray(Charsets.UTF_8))
            val cfgFile = File(item.folder + File.separator + "game.cfg")
            // game.cfg goes into the game folder itself, so it ends up inside the archive packed
            // below.
            FileUtils.writeIsToFileAsync(cfgStream, cfgFile)

            //Check for icon in archive root dir
            var iconFile: File = if(File(item.icon ?: "").exists()) {
                // An icon path that exists as given is used directly.
                File(item.icon);
            } else {
                // Otherwise it is taken as relative to the game folder: icon img/a.png with folder
                // /g gives /g/img/a.png.
                File(item.folder + File.separator + (item.icon ?: ""))
            }

            // Skips the copy when the icon already sits at folder/icon.png or is no file (not found,
            // or a blank icon, which names the game folder itself).
            if((iconFile.absolutePath ?: "").contentEquals(item.folder + File.separator + "icon.png") or !iconFile.isFile) {
                //DO NOTHING;
            } else {
                // Overwrites any existing icon.png; 2048 is the copy buffer size in bytes.
                iconFile.copyTo(File(item.folder + File.separator + "icon.png"),
                    true, 2048);
            }

            //Pack game to rga
            val file = ZipFile(exportDir.absolutePath + File.separator + item.id + ".rga")
            // The dialog's progress bar is passed to the packer; a false result skips the
            // read-back check below.
            succ = RGA.rgaAsync(file, File(item.folder), progressBar);

            if(succ) {
                // A null game from the new archive counts as a failed export.
                val game = RGA.getGameAsync(file)

                if(game != null) {
                    succ = true;
                } else {
                    succ = false;
                }
            }
        } catch (e: Exception) {
            // Errors are logged and lead to the failure dialog instead of leaving the coroutine.
            LogUtils.log("Export : " + Log.getStackTraceString(e))
            succ = false
        }

        //Show success or failure dialog
        progDialog.dismiss()

        if(succ) {
            //Show success dialog
            MaterialDialog(ctx).show {
                title(R.string.export)
                message(R.string.exported)
                positiveButton(R.string.ok, click = ExportSucceededOkListener(this))
            }
        } else {
            //Show failure dialog
            MaterialDialog(ctx).show {
                title(R.string.export)
                message(R.string.export_failed)
                positiveButton(R.string.ok, click = ExportFailedOkListener(this))
            }
        }
    }
}
