/*
 * Shows a mutable list of Game entries as cards in a RecyclerView, starts a game when its card is
 * tapped, and handles drag reordering and a long-press action menu through the
 * ItemTouchHelperContract callbacks. When a drag starts, onItemSelected stores the start position
 * in curPos. When it ends, onItemClear compares the end position with curPos: a different position
 * saves the new order to the Paper "gMap" record, and the same position opens the menu. The menu's
 * dialogs read and write that same "gMap" record and the shared gList, then notify the adapter and
 * call refreshLauncher on the host, so the context must be a MainActivity. Each launch reads the
 * Paper "settings" map to fill the Intent extras and raises a stored "adCount" counter on an IO
 * thread.
 */
package com.alrira.alrira.adapters

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import coil.api.clear
import coil.api.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.alrira.alrira.AlriRa
import com.alrira.alrira.R
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.activities.NWJSActivity
import com.alrira.alrira.activities.PluginEditorActivity
import com.alrira.alrira.activities.TyranoActivity
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.LogUtils
import com.alrira.alrira.utilities.ProtectedValues
import com.alrira.alrira.utilities.ScreenUtilies
import io.paperdb.Paper
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * gList is the adapter's only data source and is changed in place by drags, edits and removals.
 * Other code in the module can reach it because it is internal, and any outside change needs a
 * matching notify call before the rows match the list.
 */
class GameListAdapter(
    internal val gList: MutableList<Game>,
) : RecyclerView.Adapter<GameListAdapter.GLViewHolder>(), ItemMoveCallback.ItemTouchHelperContract {
    // Temporarily saves the items position while dragging
    private var curPos: Int = 0

    /**
     * Corner radius in pixels (3 sdp converted by ScreenUtilies), used only for the rounded icon
     * preview in the edit dialog.
     */
    private var cornerRadius: Float = ScreenUtilies.sdpToPx(3).toFloat()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): GLViewHolder {
        // attachToRoot is false because RecyclerView attaches the card itself; the parent is
        // passed only so the card's layout params are resolved against it.
        val v =
            LayoutInflater.from(
                parent.context,
            ).inflate(
                R.layout.card_game,
                parent,
                false,
            )
        return GLViewHolder(v)
    }

    override fun getItemCount(): Int = gList.size

    override fun onBindViewHolder(
        holder: GLViewHolder,
        position: Int,
    ) {
        val item = gList[position]
        holder.bindItems(item, position)

        // Returning true consumes the long press, so the click listener below does not also fire.
        // The long-press menu is opened from onItemClear instead, when a drag ends where it began.
        holder.itemView.setOnLongClickListener { true }
        holder.itemView.setOnClickListener {
            LogUtils.log("Launcher : Launching ${item.title}")
            // The counter goes up before the launch is tried, so a tap that ends in the
            // missing-plugin dialog still counts.
            countForAd()
            val context = it.context
            val intent = createIntent(context, item)
            // Most game types use an implicit action that only a separately installed plugin
            // handles. If none is installed, startActivity throws, and any exception here is
            // treated as a missing plugin for item.type.
            try {
                it.context.startActivity(intent)
            } catch (e: Exception) {
                LogUtils.log("Launcher : Unknown game type.")
                showMissingPlugin(it.context, item.type)
            }
        }
    }

    /**
     * Moves the item one step at a time with adjacent swaps, so the items in between keep their
     * order. For example, moving from 1 to 3 in [A,B,C,D] gives [A,C,B,D] and then [A,C,D,B].
     * Moving from 3 to 1 gives [A,B,D,C] and then [A,D,B,C].
     */
    override fun onItemMoved(
        fromPosition: Int,
        toPosition: Int,
    ) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(gList, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(gList, i, i - 1)
            }
        }
        // This only updates the view. The new order is saved once, in onItemClear, when the drag
        // ends.
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onItemSelected(myViewHolder: GLViewHolder) {
        // Stores the layout position at the start of the drag; onItemClear compares against it to
        // tell a reorder from a plain long press.
        curPos = myViewHolder.position
    }

    override fun onItemClear(myViewHolder: GLViewHolder) {
        val ctx = myViewHolder.itemView.context
        // Returns early when the holder's position is past the end of the list, for example after
        // a removal, so the indexing below cannot overflow.
        if (myViewHolder.position >= gList.size) return
        val item = gList[myViewHolder.position]
        val itemPos = myViewHolder.position
        if (itemPos != curPos) {
            // The item was dropped somewhere other than where the drag began, so this is a reorder
            // and not a long press. The whole map is rebuilt in the current list order and saved.
            // mutableMapOf keeps insertion order, so the saved order matches the list. If two
            // games share an id, only the later one survives in the map.
            // The order is taken here, so a later drag or delete does not change it while it is saved.
            val order = gList.toList()
            // The write runs on the app's IO scope so disk access stays off the main thread.
            // Nothing waits for the returned Deferred.
            AlriRa.getCoroutineScope().async(Dispatchers.IO) {
                val tmpMap = mutableMapOf<String, Game>()
                for (i in order) {
                    tmpMap[i.id] = i
                }
                // Replaces the whole "gMap" record. Any game in storage that is missing from the
                // list is dropped.
                Paper.book().write("gMap", tmpMap)
            }
        } else {
            val id =
                if (!item.id.isNullOrBlank()) {
                    item.id
                } else {
                    LauncherUtils.generateID(item.title)
                }
            val intent = createIntent(ctx, item)
            val dialog = MaterialDialog(ctx)
            val items: List<String>
            // The menu offered depends on the game type. The selection handler matches the chosen
            // text against these same strings, so only patch, export, edit plugins, edit and delete
            // do anything.
            if (item.type.contentEquals("rpgmvx") or item.type.contentEquals("rpgmvxace")) {
                // Types are matched exactly here, unlike the contains checks in createIntent, so a
                // type such as "rpgmvxace-x" falls through to the generic menu.
                items =
                    listOf(
                        ctx.getString(R.string.patch),
                        ctx.getString(R.string.export),
                        ctx.getString(R.string.decrypt),
                        ctx.getString(R.string.unpack_repack_scripts),
                        ctx.getString(R.string.edit),
                        ctx.getString(R.string.delete),
                        ctx.getString(R.string.cancel),
                    )
            } else if (item.type.contentEquals("rpgmxp")) {
                // XP games get one extra entry, optimize maps, placed before edit.
                items =
                    listOf(
                        ctx.getString(R.string.patch),
                        ctx.getString(R.string.export),
                        ctx.getString(R.string.decrypt),
                        ctx.getString(R.string.unpack_repack_scripts),
                        ctx.getString(R.string.optimize_maps),
                        ctx.getString(R.string.edit),
                        ctx.getString(R.string.delete),
                        ctx.getString(R.string.cancel),
                    )
            } else if (item.type.contentEquals("rpgmmv")) {
                // MV games get edit plugins in place of unpack/repack scripts, so this is the only
                // menu that reaches the plugin editor branch below.
                items =
                    listOf(
                        ctx.getString(R.string.patch),
                        ctx.getString(R.string.export),
                        ctx.getString(R.string.decrypt),
                        ctx.getString(R.string.edit_plugins),
                        ctx.getString(R.string.edit),
                        ctx.getString(R.string.delete),
                        ctx.getString(R.string.cancel),
                    )
            } else {
                items =
                    listOf(
                        ctx.getString(R.string.patch),
                        ctx.getString(R.string.export),
                        ctx.getString(R.string.edit),
                        ctx.getString(R.string.delete),
                        ctx.getString(R.string.cancel),
                    )
            }
            // The message fills the game_info format with the version and then the type.
            dialog.title(text = item.title)
            dialog.message(
                text =
                    ctx.getString(
                        R.string.game_info,
                        item.version,
                        item.type,
                    ),
            )
            // The icon is tried first as a path on its own and then joined to the game folder. A
            // game stored with a relative icon name such as "icon.png" resolves to
            // "<folder>/icon.png".
            val iconFile =
                if (File(item.icon ?: "").exists()) {
                    File(item.icon)
                } else {
                    File("${item.folder}${File.separator}${item.icon}")
                }
            // Both checks are needed so a directory with a matching name is not handed to
            // Drawable.createFromPath. Without a usable file, the shared placeholder is shown.
            if (iconFile.exists() and iconFile.isFile) {
                val imageUri = iconFile.toUri()
                dialog.icon(drawable = Drawable.createFromPath(imageUri.path))
            } else {
                dialog.icon(drawable = AlriRa.placeholder)
            }
            // The handler compares the chosen entry's text with the same localized strings used to
            // build the lists, so the labels and the cases must stay in step.
            dialog.listItems(
                items = items,
                selection = { _, _, text ->
                    when (text.toString()) {
                        ctx.getString(R.string.patch) -> showPatchDialog(myViewHolder, item)
                        ctx.getString(R.string.export) -> showExportDialog(myViewHolder, item)
                        // The plugin editor receives the game folder under the same "gameFolder"
                        // extra name that launched games use.
                        ctx.getString(R.string.edit_plugins) ->
                            ctx.startActivity(Intent(ctx, PluginEditorActivity::class.java).putExtra("gameFolder", item.folder))
                        ctx.getString(R.string.edit) -> showEditDialog(myViewHolder, item)
                        ctx.getString(R.string.delete) -> showDeleteDialog(myViewHolder, item)
                        else -> Unit
                    }
                },
            )
            dialog.show()
        }
    }

    private fun showPatchDialog(
        viewHolder: GLViewHolder,
        item: Game,
    ) {
        val ctx = viewHolder.itemView.context
        // The filter is held as a function value so that the same instance goes to the chooser and
        // to the selection callback.
        val rgaFilter: (File) -> Boolean = RgaFileFilter
        val dialog = MaterialDialog(ctx)

        // The resource-id overloads of title and message are deprecated in the dialog library,
        // hence the suppressions.
        @Suppress("DEPRECATION")
        dialog.title(R.string.patch)

        @Suppress("DEPRECATION")
        dialog.message(R.string.patch_text)
        // Both choosers start in the launcher's default folder; this one offers folders and .rga
        // files.
        val defaultFolder = LauncherUtils.getDefaultFolder()
        // The selection callback is given the dialog, this adapter, the filter, the context, the
        // game and its holder; whatever it does with them, the list row can only change through
        // those references.
        dialog.fileChooser(
            ctx,
            File(defaultFolder),
            filter = rgaFilter,
            selection = PatchFileSelectedCallback(dialog, this, rgaFilter, ctx, item, viewHolder),
        )
        dialog.show()
    }

    private fun showExportDialog(
        viewHolder: GLViewHolder,
        item: Game,
    ) {
        val ctx = viewHolder.itemView.context
        // The export chooser gets a folder filter, and its callback receives no adapter or holder,
        // so an export cannot change the list through them.
        val folderFilter: (File) -> Boolean = DirectoryOnlyFileFilter
        val dialog = MaterialDialog(ctx)

        @Suppress("DEPRECATION")
        dialog.message(R.string.please_choose_folder_to_export)
        val defaultFolder = LauncherUtils.getDefaultFolder()
        dialog.folderChooser(
            ctx,
            File(defaultFolder),
            filter = folderFilter,
            selection = ExportFolderSelectedCallback(dialog, folderFilter, ctx, item),
        )
        dialog.show()
    }

    private fun showEditDialog(
        viewHolder: GLViewHolder,
        item: Game,
    ) {
        val ctx = viewHolder.itemView.context
        val editGameDialog = MaterialDialog(ctx).customView(R.layout.dialog_editgame)
        val editView = editGameDialog.getCustomView()
        val gameTitleLay = editView.findViewById<TextInputLayout>(R.id.joiEditGameViewTitleLay)
        val gameVersionLay = editView.findViewById<TextInputLayout>(R.id.joiEditGameViewVersionLay)
        val gameIconBtn = editView.findViewById<MaterialButton>(R.id.joiEditGameViewIconPathButton)
        val gameIconText = editView.findViewById<TextView>(R.id.joiEditGameViewIconPathText)
        val gameIconImageView = editView.findViewById<ImageView>(R.id.joiEditGameViewIconPathImageView)
        val saveButton = editView.findViewById<MaterialButton>(R.id.joiEditGameViewSaveGameButton)

        // These locals hold the values shown in the form. Save reads its title and version from
        // the text fields again, not from these.
        var gameTitle: String = item.title
        var gameVersion: String? = item.version
        // The label shows only the icon's file name, or the "empty" string when the game has no
        // icon.
        var gameIcon: String =
            if (item.icon.isNullOrBlank()) {
                ctx.getString(R.string.empty)
            } else {
                File(item.icon).name
            }
        gameTitleLay.editText?.text?.clear()
        gameTitleLay.editText?.text?.append(gameTitle)
        gameVersionLay.editText?.text?.clear()
        gameVersionLay.editText?.text?.append(gameVersion)
        gameIconText.text = gameIcon

        // The preview is loaded only when the stored icon path exists as given. An icon that
        // resolves only relative to the game folder shows no preview here.
        if (!item.icon.isNullOrBlank() && File(item.icon).exists()) {
            val imageUri = File(item.icon).toUri()
            // Use Coil for image loading
            gameIconImageView.load(imageUri) {
                diskCachePolicy(CachePolicy.ENABLED)
                crossfade(false)
                transformations(RoundedCornersTransformation(cornerRadius))
                scale(Scale.FILL)
            }
        }

        // Picking a file only updates the local values. Nothing is saved until the save button
        // is pressed; until a file is picked, the game keeps its own icon.
        val gameIconPath = AtomicReference<String?>(item.icon)
        // The listener gets the shared reference together with the label and preview views. Save
        // reads the reference when pressed, so whatever path it holds at that moment becomes the
        // game's icon.
        gameIconBtn.setOnClickListener(EditGameIconClickListener(ctx, item, gameIconPath, gameIconText, gameIconImageView))

        saveButton.setOnClickListener {
            // A missing edit text gives an empty title, not null.
            gameTitle = gameTitleLay.editText?.text?.toString() ?: ""
            gameVersion = gameVersionLay.editText?.text?.toString()
            // Only the title, version and icon can change. The id, folder, exec file and type are
            // copied from the original game, so the entry keeps its key in "gMap".
            val game = Game(gameTitle, item.id, item.folder, item.execFile, gameIconPath.get(), gameVersion, item.type)
            // This assumes a "gMap" record already exists, which holds once the launcher has saved
            // games. The entry under item.id is replaced, and a game missing from the map is
            // added.
            val tmpMap = Paper.book().read<MutableMap<String, Game>>("gMap")
            tmpMap[item.id] = game
            // Storage is updated before the position check, so the saved edit survives even if the
            // list row below cannot be updated.
            Paper.book().write("gMap", tmpMap)
            try {
                // adapterPosition is -1 when the holder no longer maps to an item, for example
                // after the list was refreshed while the dialog was open, so the range check
                // covers that too.
                val position = viewHolder.adapterPosition
                if (position < 0 || position >= gList.size) {
                    Snackbar.make(editGameDialog.view, R.string.error, Snackbar.LENGTH_LONG).show()
                    // On this early return the dialog stays open showing the error, while a caught
                    // exception below still reaches dismiss.
                    return@setOnClickListener
                }

                gList[position] = game
                updateItem(ctx, position)
            } catch (e: Exception) {
                LogUtils.log("Error: " + Log.getStackTraceString(e))
                Snackbar.make(editGameDialog.view, R.string.error, Snackbar.LENGTH_LONG).show()
            }
            editGameDialog.dismiss()
        }
        editGameDialog.show()
    }

    private fun showDeleteDialog(
        viewHolder: GLViewHolder,
        item: Game,
    ) {
        val ctx = viewHolder.itemView.context
        // The progress dialog is built here but not shown. It cannot be cancelled, and it goes to
        // the yes-button listener together with this adapter and the holder.
        val progDialog =
            MaterialDialog(ctx).cancelable(false)
                .customView(R.layout.dialog_progress)
        val progressBar = progDialog.getCustomView().findViewById<ProgressBar>(R.id.dialogProgressBar)
        progressBar.isIndeterminate = true
        val progressText = progDialog.getCustomView().findViewById<AppCompatTextView>(R.id.dialogProgressText)
        progressText.text = ctx.getText(R.string.deleting_game)

        val dialog = MaterialDialog(ctx).message(text = ctx.getString(R.string.remove_game_message, item.title))

        @Suppress("DEPRECATION")
        dialog.checkBoxPrompt(text = ctx.resources.getString(R.string.delete_gamefolder, File(item.folder).name), onToggle = { })
            .positiveButton(
                R.string.yes,
                click = DeleteGameClickListener(this, progDialog, item, ctx, viewHolder),
            )
            .negativeButton(R.string.no, click = CancelDeleteClickListener)
            .show()
    }

    /** Creates the intent that will launch the game. */
    private fun createIntent(
        context: Context,
        item: Game,
    ): Intent {
        // When the game has no id, one is made from its title with LauncherUtils.generateID and
        // sent as the "id" extra.
        val id =
            if (!item.id.isNullOrBlank()) {
                item.id
            } else {
                LauncherUtils.generateID(item.title)
            }
        // With no stored settings the empty map is used, so every lookup below passes null to
        // ProtectedValues together with its fallback, for example opacity 100 or window size
        // "640x480".
        val settings = Paper.book().read("settings", mutableMapOf<String, Any>())
        var intent: Intent
        val language = LauncherUtils.getLang()
        val debug = ProtectedValues.getAsBoolProtected(settings["debug"], false)
        val aKeyCode = ProtectedValues.getAsIntProtected(settings["aKeyCode"], KeyEvent.KEYCODE_A)
        val bKeyCode = ProtectedValues.getAsIntProtected(settings["bKeyCode"], KeyEvent.KEYCODE_B)
        val cKeyCode = ProtectedValues.getAsIntProtected(settings["cKeyCode"], KeyEvent.KEYCODE_C)
        val xKeyCode = ProtectedValues.getAsIntProtected(settings["xKeyCode"], KeyEvent.KEYCODE_X)
        val yKeyCode = ProtectedValues.getAsIntProtected(settings["yKeyCode"], KeyEvent.KEYCODE_Y)
        val zKeyCode = ProtectedValues.getAsIntProtected(settings["zKeyCode"], KeyEvent.KEYCODE_Z)
        val btnOpacity = ProtectedValues.getAsIntProtected(settings["btnOpacity"], 100)
        val btnScale = ProtectedValues.getAsIntProtected(settings["btnScale"], 100)
        val smoothScaling = ProtectedValues.getAsBoolProtected(settings["smoothScaling"], true)
        val vsync = ProtectedValues.getAsBoolProtected(settings["vsync"], true)
        val frameSkip = ProtectedValues.getAsBoolProtected(settings["frameSkip"], false)
        val solidFonts = ProtectedValues.getAsBoolProtected(settings["solidFonts"], false)
        val windowSize = ProtectedValues.getAsStringProtected(settings["windowSize"], "640x480")
        val speedUp = ProtectedValues.getAsStringProtected(settings["speedUp"], "0")
        val fontScale = ProtectedValues.getAsStringProtected(settings["fontScale"], "0.7")
        val pathCache = ProtectedValues.getAsBoolProtected(settings["pathCache"], true)
        val useRuby18 = ProtectedValues.getAsBoolProtected(settings["useRuby18"], true)
        val copyText = ProtectedValues.getAsBoolProtected(settings["copyText"], false)
        val cheats = ProtectedValues.getAsBoolProtected(settings["cheats"], true)
        val pokefix = ProtectedValues.getAsBoolProtected(settings["pokefix"], true)
        val inorifix = ProtectedValues.getAsBoolProtected(settings["inorifix"], true)
        val pokeinput = ProtectedValues.getAsBoolProtected(settings["pokeinput"], false)
        val disableautotiles = ProtectedValues.getAsBoolProtected(settings["disableautotiles"], true)
        val renpyAutoSave = ProtectedValues.getAsBoolProtected(settings["renpy_autosave"], false)
        val renpyHWVideo = ProtectedValues.getAsBoolProtected(settings["renpy_hw_video"], false)
        val renpyPhoneSmallVariant = ProtectedValues.getAsBoolProtected(settings["renpy_phonesmallvariant"], false)
        val localSaves = ProtectedValues.getAsBoolProtected(settings["uselocalsaves"], true)
        val isWebGL = ProtectedValues.getAsBoolProtected(settings["webgl"], true)
        val useCrosswalk = ProtectedValues.getAsBoolProtected(settings["crosswalk"], false)
        val useServer = ProtectedValues.getAsBoolProtected(settings["useServer"], false)

        // The order of these contains checks matters. "rpgmvxace" contains "rpgmvx", so the VX Ace
        // check must come first, or VX Ace games would open the VX plugin. Any type not listed
        // becomes an action built from its own name, such as
        // "com.alrira.alrira.<type>.MainActivity".
        intent =
            if (item.type.contains("renpy")) {
                Intent("com.alrira.alrira.renpy.MainActivity")
            } else if (item.type.contains("rpgmxp")) {
                Intent("com.alrira.alrira.rpgmxp.MainActivity")
            } else if (item.type.contains("rpgmvxace")) {
                Intent("com.alrira.alrira.rpgmvxace.MainActivity")
            } else if (item.type.contains("rpgmvx")) {
                Intent("com.alrira.alrira.rpgmvx.MainActivity")
            } else if (item.type.contains("rpgmmv") or item.type.contains("html")) {
                // Use Crosswalk plugin
                if (useCrosswalk == true) {
                    Intent("com.alrira.alrira.crosswalk.MainActivity")
                } else {
                    Intent(context, NWJSActivity::class.java)
                }
            } else if (item.type.contains("tyrano")) {
                Intent(context, TyranoActivity::class.java)
            } else {
                Intent("com.alrira.alrira.${item.type}.MainActivity")
            }
        // The new-task flag lets the launch work from any context, not only an Activity, and
        // starts the game in its own task.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK,
        )
        // Every type gets the same full set of extras, whether or not its activity reads them.
        intent.putExtra("language", language)
        intent.putExtra("debug", debug)
        intent.putExtra("gameFolder", item.folder)
        intent.putExtra("rgaPath", item.folder)
        intent.putExtra("execFile", item.execFile)
        intent.putExtra("id", id)
        intent.putExtra("type", item.type)
        intent.putExtra("aKeyCode", aKeyCode)
        intent.putExtra("bKeyCode", bKeyCode)
        intent.putExtra("cKeyCode", cKeyCode)
        intent.putExtra("xKeyCode", xKeyCode)
        intent.putExtra("yKeyCode", yKeyCode)
        intent.putExtra("zKeyCode", zKeyCode)
        intent.putExtra("btnOpacity", btnOpacity)
        intent.putExtra("btnScale", btnScale)
        intent.putExtra("smoothScaling", smoothScaling)
        intent.putExtra("vsync", vsync)
        intent.putExtra("frameSkip", frameSkip)
        intent.putExtra("solidFonts", solidFonts)
        // Some extra names differ from their setting keys: the window size is sent as "forcedDim"
        // and inorifix as "inori". Activities that read them must use these extra names.
        intent.putExtra("forcedDim", windowSize)
        intent.putExtra("speedUp", speedUp)
        intent.putExtra("fontScale", fontScale)
        intent.putExtra("pathCache", pathCache)
        intent.putExtra("useRuby18", useRuby18)
        intent.putExtra("copyText", copyText)
        intent.putExtra("pokefix", pokefix)
        intent.putExtra("inori", inorifix)
        intent.putExtra("pokeinput", pokeinput)
        intent.putExtra("disableautotiles", disableautotiles)
        intent.putExtra("cheats", cheats)
        intent.putExtra("renpy_autosave", renpyAutoSave)
        intent.putExtra("renpy_hw_video", renpyHWVideo)
        intent.putExtra("renpy_phonesmallvariant", renpyPhoneSmallVariant)
        intent.putExtra("uselocalsaves", localSaves)
        intent.putExtra("webgl", isWebGL)
        intent.putExtra("useServer", useServer)
        return intent
    }

    private fun showMissingPlugin(
        context: Context,
        plugin: String,
    ) {
        val url = "http://plugins.example"
        // The type is matched exactly. XP, VX and VX Ace all ask for the same RPG Maker plugin,
        // and any other type gets the not-supported message but still the download button.
        val message =
            if (plugin.contentEquals("as3")) {
                context.getString(R.string.plugin_needed, "AS3 Plugin")
            } else if (plugin.contentEquals("crosswalk") or plugin.contentEquals("rpgmmv")) {
                context.getString(R.string.plugin_needed, "Crosswalk Plugin")
            } else if (plugin.contentEquals("rpgmxp")) {
                context.getString(R.string.plugin_needed, "RPG Maker Plugin")
            } else if (plugin.contentEquals("rpgmvx")) {
                context.getString(R.string.plugin_needed, "RPG Maker Plugin")
            } else if (plugin.contentEquals("rpgmvxace")) {
                context.getString(R.string.plugin_needed, "RPG Maker Plugin")
            } else if (plugin.contentEquals("renpy")) {
                context.getString(R.string.plugin_needed, "Ren'Py Plugin")
            } else {
                context.getString(R.string.joiaddgameview_gametype_not_supported)
            }

        // The download button hands the url and context to OpenPluginUrlClickListener. Cancel uses
        // a shared listener that needs no state.
        MaterialDialog(context).title(R.string.error)
            .message(text = message)
            .positiveButton(
                R.string.download,
                click = OpenPluginUrlClickListener(url, context),
            )
            .negativeButton(R.string.cancel, click = CancelPluginDownloadClickListener)
            .show()
    }

    /**
     * The position must be inside gList, or removeAt throws. The context must be a MainActivity,
     * or the cast throws after the item is already removed.
     */
    internal fun removeItem(
        context: Context,
        position: Int,
    ) {
        gList.removeAt(position)
        // This function handles the item removal and shifting itself
        notifyItemRemoved(position)
        notifyDataSetChanged()
        (context as MainActivity).refreshLauncher()
    }

    /**
     * The caller must have already replaced the item at position. Like removeItem, this needs a
     * MainActivity context for the final refresh.
     */
    private fun updateItem(
        context: Context,
        position: Int,
    ) {
        notifyItemChanged(position)
        notifyDataSetChanged()
        (context as MainActivity).refreshLauncher()
    }

    /**
     * Reads the stored counter, starting at 0 when it is absent, and writes it back one higher on
     * an IO thread. On the first launch it stores 1.
     */
    private fun countForAd() {
        CoroutineScope(Dispatchers.IO).async {
            val adCount = Paper.book().read("adCount", 0)
            Paper.book().write("adCount", adCount + 1)
        }
    }

    class GLViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The position argument is not read. The card is filled only from the Game item.
         */
        fun bindItems(
            item: Game,
            position: Int,
        ) {
            val title = itemView.findViewById<MaterialTextView>(R.id.titleView)
            val icon = itemView.findViewById<AppCompatImageView>(R.id.iconView)
            title.text = item.title
            // This fallback id matches the one createIntent sends, so icons stored under the app's
            // folder for an id-less game are looked up by the same id.
            val id =
                if (!item.id.isNullOrBlank()) {
                    item.id
                } else {
                    LauncherUtils.generateID(item.title)
                }
            // Lookup order: a blank icon goes straight to "<external files>/<id>/icon.png".
            // Otherwise the icon is tried as given, then inside the game folder, then under
            // "<external files>/<id>/", and finally the default icon.png there. With folder
            // "/sdcard/Game" and icon "img/ic.png", the second check is "/sdcard/Game/img/ic.png".
            // The !! requires the app's external files directory to be available.
            val iconFile =
                if (item.icon.isNullOrBlank()) {
                    File("${itemView.context.getExternalFilesDir(null)!!.absolutePath}${File.separator}$id${File.separator}icon.png")
                } else if (File(item.icon ?: "").exists()) { // Check if file exists
                    File(item.icon ?: "")
                } else if (File(
                        "${item.folder ?: ""}${File.separator}${item.icon ?: ""}",
                    ).exists()
                ) { // Check if it's in the game folder
                    File("${item.folder ?: ""}${File.separator}${item.icon ?: ""}")
                } else {
                    if (File(
                            "${itemView.context.getExternalFilesDir(
                                null,
                            )!!.absolutePath}${File.separator}$id${File.separator}${item.icon ?: ""}",
                        ).exists()
                    ) {
                        File(
                            "${itemView.context.getExternalFilesDir(
                                null,
                            )!!.absolutePath}${File.separator}$id${File.separator}${item.icon ?: ""}",
                        )
                    } else {
                        File(
                            "${itemView.context.getExternalFilesDir(
                                null,
                            )!!.absolutePath}${File.separator}$id${File.separator}icon.png",
                        )
                    }
                }
            // Clearing first stops any pending load for this view, so a recycled card cannot show
            // the previous game's icon when that load finishes.
            icon.clear()
            // When a file is found, Coil loads it with the bundled icon shown while loading. When
            // none is found, the shared placeholder is set directly.
            if (iconFile.exists() and iconFile.isFile) {
                // Use Coil for image loading
                icon.load(iconFile) {
                    scale(Scale.FILL)
                    crossfade(false)
                    placeholder(R.drawable.icon)
                }
            } else {
                icon.setImageDrawable(AlriRa.placeholder)
            }
        }
    }
}
