package com.alrira.alrira.fragments

import android.util.Log
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.alrira.alrira.R
import com.alrira.alrira.adapters.GameListAdapter
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.FileUtils
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.LogUtils
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import io.paperdb.Paper
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

//class to add a game to the database when the user clicks the add button
@Suppress("DeferredResultUnused")
class AddGameClickListener(
    private val fragment: LauncherFragment,
    private val gameTitle: AtomicReference<String?>,
    private val gameVersion: AtomicReference<String?>,
    private val gameVersionLay: TextInputLayout,
    private val progDialog: MaterialDialog
): View.OnClickListener {
    override fun onClick(v: View?) {

        //get the text from the text field
        gameTitle.set(fragment.gameTitleLay.editText?.editableText?.toString() ?: "")
        gameVersion.set(gameVersionLay.editText?.editableText?.toString() ?: "")

        //generate an id from the game title to identify the game
        val id = LauncherUtils.generateID(gameTitle.get()!!)

        //split the game path into its folder and the executable name
        val gameF = File(fragment.gameFile)
        // parent is null for a bare file name, which is why extraction falls back to an empty
        // folder path.
        val gameFolder = gameF.parent
        val execFile = gameF.name

        //check for the necessary values in the text fields
        if (gameTitle.get()!!.isBlank() or fragment.gameFile.isBlank()) {
            // Checked before dismissing, so the input dialog stays open for the user to correct
            // the entry.
            Snackbar.make(fragment.addGameDialog.view, R.string.name_or_file_empty, Snackbar.LENGTH_LONG).show()
            return
        }

        //dismiss the input dialog
        fragment.addGameDialog.dismiss()

        //open the progress dialog
        progDialog.show()

        fragment.coroutineScope.async(Dispatchers.Main) {
            //extract the archive if the file is larger than the threshold.
            //right now we are using 15MB.
            withContext(Dispatchers.IO) {
                val fis = FileInputStream(gameF)
                // 0xF00000 is 15,728,640 bytes (15 MiB); available() reports what can be read
                // without blocking, taken here as the file size.
                if (fis.use { it.available() } > 0xF00000) {
                    try {
                        // extract the .7z
                        FileUtils.extract7zAsync(gameF, File(gameFolder ?: ""))
                    }
                    catch (ex: Exception) {
                        Log.d("AlriRa", "7z error ${Log.getStackTraceString(ex)}")
                        // An extraction failure only leaves the IO block; the engine check below
                        // still runs on the unextracted path.
                        return@withContext
                    }
                }
            }
            // try to determine the game engine
            val gameType = if (File(fragment.gameFile).exists()) FileUtils.findGameTypeAsync(File(gameFolder ?: "")) else ""
            // A missing file and an unrecognised engine both give a blank type, and neither is
            // saved.
            if(gameType.isBlank()) {
                fragment.requireActivity().runOnUiThread {
                    progDialog.dismiss()
                    Snackbar.make(fragment.requireView(), R.string.joiaddgameview_gametype_not_supported, Snackbar.LENGTH_LONG).show()
                }
                // Returning normally means the completion handler still runs with no error and
                // clears the fields.
                return@async
            }

            // add the game to the map in paperdb
            val game = Game(gameTitle.get()!!, id, gameFolder, execFile, fragment.gameIcon, gameVersion.get()!!, gameType)
            // Read, add, write back: the whole map is rewritten, and an existing game with the
            // same id is replaced.
            val tmpMap: MutableMap<String, Game> = Paper.book().read("gMap")
            tmpMap += Pair(id, game)
            Paper.book().write("gMap", tmpMap)
            // games is refilled from the saved map so the list matches what was stored.
            fragment.games.clear()
            fragment.games.addAll(tmpMap.values)
        }.invokeOnCompletion {
            // A non-null cause means the coroutine failed or was cancelled; the list is still
            // refreshed and the fields cleared.
            if (it != null)
            {
                progDialog.dismiss()
                LogUtils.log("Could not extract file. ${Log.getStackTraceString(it)}")
            }

            //tell the listview adapter that there are new items
            fragment.gListView.adapter = GameListAdapter(fragment.games)
            fragment.gListView.adapter?.notifyDataSetChanged()
            progDialog.dismiss()

            //balloon to show users where the game was added
            val gameBalloon = Balloon.Builder(fragment.requireContext())
                .setArrowSize(10)
                .setWidthRatio(0.6f)
                .setArrowOrientation(ArrowOrientation.LEFT)
                .setCornerRadius(4f)
                .setAlpha(1f)
                .setText(fragment.requireContext().resources.getString(R.string.balloon_game))
                .setBackgroundColor(LauncherUtils.getColorFromTheme(fragment.requireContext(), R.attr.primaryColor))
                .setTextColor(LauncherUtils.getColorFromTheme(fragment.requireContext(), R.attr.backgroundColor))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setPreferenceName("gameBalloon")
                .setShowTime(1)
                .setDismissWhenClicked(true)
                .build()
            // Showing a popup on a finishing or destroyed activity would fail, so the balloon is
            // skipped then.
            if (!fragment.requireActivity().isDestroyed and !fragment.requireActivity().isFinishing) {
                gameBalloon.showAlignRight(fragment.gameBalloonAnchor)
            }

            //clear the text fields
            fragment.gameTitleLay.editText?.editableText?.clear()
            gameVersionLay.editText?.editableText?.clear()
            fragment.gameIconText.text = ""
            fragment.gameFileText.text = ""
        }
    }

}
