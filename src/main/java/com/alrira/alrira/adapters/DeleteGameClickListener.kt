/*
 * Confirm-button callback that removes a game from the launcher. On the main thread it closes the
 * prompt and shows the progress dialog. It deletes the game's data folder under the app's external
 * files directory, and also the game folder when the prompt's checkbox is ticked. It then drops
 * the game from the stored gMap and from the adapter. Any exception dismisses the progress dialog
 * and is logged.
 */
package com.alrira.alrira.adapters

import android.content.Context
import android.util.Log

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.FileUtils
import com.alrira.alrira.utilities.LogUtils

import io.paperdb.Paper

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

internal class DeleteGameClickListener(private val adapter: GameListAdapter, private val progDialog: MaterialDialog,
                                          private val item: Game, private val ctx: Context,
                                          private val viewHolder: GameListAdapter.GLViewHolder
) : (MaterialDialog) -> Unit {

    override fun invoke(dialog: MaterialDialog) {
        val dJob = Job()
        val dScope = CoroutineScope(Dispatchers.Main + dJob)
        dScope.async {
            try {
                dialog.dismiss()
                progDialog.show()
                // The game's data folder is always removed; its own folder only when the checkbox is checked
                val dataPath = dialog.context.getExternalFilesDir(null)!!.absolutePath + File.separator + item.id
                val dataFolder = File(dataPath)
                FileUtils.deleteDirAsync(dataFolder)
                val gameFolder = File(item.folder)
                if(dialog.isCheckPromptChecked())
                    FileUtils.deleteDirAsync(gameFolder)
                // The stored map is updated only after the folders are gone, so a failure here
                // leaves the files deleted while the entry stays in gMap.
                val tmpMap = Paper.book().read<MutableMap<String, Game>>("gMap")
                tmpMap.remove(item.id)
                Paper.book().write("gMap", tmpMap)
                // The card's position is read now, after the deletes, so it is where the card
                // currently sits in the list.
                adapter.removeItem(ctx, viewHolder.adapterPosition)
                LogUtils.log("Launcher : ${item.title} is removed from launcher.")
                progDialog.dismiss()
            } catch(e: Exception){
                progDialog.dismiss()
                LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
            }
        }
    }
}
