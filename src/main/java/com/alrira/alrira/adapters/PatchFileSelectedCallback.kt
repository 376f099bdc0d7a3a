/*
 * Applies a chosen patch archive to a game. On the main thread it shows a progress dialog and
 * reads the archive's game info, copying any non-blank title, version, execFile and icon onto the
 * game. It then unpacks the archive onto the game, replaces the game's entry in the adapter list
 * and in the stored gMap, refreshes the list and reports completion. The chooser dialog only
 * supplies the context for the progress dialog.
 */
package com.alrira.alrira.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.AlriRa
import com.alrira.alrira.R
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.RGA

import io.paperdb.Paper

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import net.lingala.zip4j.ZipFile

@SuppressLint("NotifyDataSetChanged")
internal class PatchFileSelectedCallback(
    private val chooserDialog: MaterialDialog,
    private val adapter: GameListAdapter,
    private val fileFilter: (File) -> Boolean,
    private val ctx: Context,
    private val item: Game,
    private val viewHolder: GameListAdapter.GLViewHolder
) : (MaterialDialog, File) -> Unit {
    override fun invoke(dialog: MaterialDialog, file: File) {
        AlriRa.getCoroutineScope().async(Dispatchers.Main) {
            val progDialog = MaterialDialog(chooserDialog.context)
                .cancelable(false)
                .customView(R.layout.dialog_progress)
            val progressBar = progDialog.getCustomView()
                .findViewById<ProgressBar>(R.id.dialogProgressBar)
            val progressText = progDialog.getCustomView()
                .findViewById<AppCompatTextView>(R.id.dialogProgressText)
            progressText.text = ctx.getText(R.string.patching_game)
            progDialog.show()

            // A null result leaves the game's fields unchanged, but the archive is still unpacked
            // below.
            val patchGame = RGA.getGameAsync(ZipFile(file))

            if (patchGame != null) {
                // Blank values in the patch never clear the game's current ones.
                if (patchGame.title.isNotBlank()) item.title = patchGame.title
                if (!patchGame.version.isNullOrBlank()) item.version = patchGame.version
                if (!patchGame.execFile.isNullOrBlank()) item.execFile = patchGame.execFile
                if (!patchGame.icon.isNullOrBlank()) item.icon = patchGame.icon
            }

            // A type ending in xp, vx or ace gets the patch unpacked into folder/patch; any other
            // type is unpacked straight over the game folder.
            if (item.type.endsWith("xp") || item.type.endsWith("vx") || item.type.endsWith("ace")) {
                val tmpFile = ZipFile(file)
                val destination = File(item.folder + File.separator + "patch")
                RGA.unrgaAsync(ctx, tmpFile, destination, progressBar)
            } else {
                val tmpFile = ZipFile(file)
                val destination = File(item.folder)
                RGA.unrgaAsync(ctx, tmpFile, destination, progressBar)
            }

            // Removing and re-adding at the same index swaps in the edited game object; the
            // position is read after unpacking.
            adapter.gList.removeAt(viewHolder.adapterPosition)
            adapter.gList.add(viewHolder.adapterPosition, item)

            // The map is updated under the game's id, so the patched fields persist in Paper
            // storage.
            val tmpMap: MutableMap<String, Game> = Paper.book().read("gMap")

            tmpMap[item.id] = item

            Paper.book().write("gMap", tmpMap)
            // The whole list is refreshed, which is why the class suppresses the
            // NotifyDataSetChanged lint.
            adapter.notifyDataSetChanged()

            progDialog.dismiss()
            // The OK button dismisses this completion dialog through its receiver.
            MaterialDialog(ctx).show {
                title(R.string.patch)
                message(R.string.patch_completed)
                positiveButton(R.string.ok) {
                    this.dismiss()
                }
            }
        }
    }
}
