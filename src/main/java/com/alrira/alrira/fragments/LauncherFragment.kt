/*
 * Shows the launcher's game grid with search and an add-game dialog. onCreateView builds the
 * RecyclerView with a GameListAdapter over games and a drag-enabled ItemTouchHelper. A search
 * swaps in an adapter over the filtered list with a drag-disabled helper, and the search button
 * swaps back to the full list. showAddGameDialog builds the dialog, stores its views and the
 * chosen paths in fields, and gives this fragment to the click listeners it installs.
 * showAddGameDialogWithIntent calls it first so those fields point at the new dialog, then
 * prefills them from a file and loads its icon on the IO dispatcher.
 */
package com.alrira.alrira.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import coil.api.clear

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.alrira.alrira.R
import com.alrira.alrira.adapters.GameListAdapter
import com.alrira.alrira.adapters.ItemMoveCallback
import com.alrira.alrira.adapters.ItemMoveCallbackDisabled
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.FileUtils
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.LogUtils
import com.alrira.alrira.utilities.RealPath
import com.alrira.alrira.utilities.ScreenUtilies
import com.alrira.alrira.views.GridListManager
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

class LauncherFragment : Fragment() {

    /**
     * The lateinit view and list fields are set in onCreateView; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var gListView : RecyclerView
    internal lateinit var searchEditText : AppCompatEditText
    internal lateinit var searchBtn : AppCompatImageButton
    /**
     * Set by a search action and cleared by the search button, whose click does nothing while this
     * is false.
     */
    private var isSearched : Boolean = false
    internal lateinit var games : MutableList<Game>
    /**
     * Replaced on every adapter swap; the previous helper is always detached first so only one
     * helper handles drags on the list.
     */
    internal lateinit var tHelper : ItemTouchHelper
    internal lateinit var gameBalloonAnchor: RelativeLayout

    /**
     * Recreated on each showAddGameDialog call, so this and the view fields below refer to the
     * most recent dialog.
     */
    internal lateinit var addGameDialog : MaterialDialog

    internal lateinit var gameTitleLay : TextInputLayout
    internal lateinit var gameIconText: MaterialTextView
    internal lateinit var gameIconImageView: ImageView
    internal lateinit var gameFileText: MaterialTextView

    /**
     * Both paths are reset to "" whenever the dialog is rebuilt; gameFile gets an absolute path
     * when a file is prefilled.
     */
    internal lateinit var gameIcon : String
    internal lateinit var gameFile : String
    /**
     * Work launched in coroutineScope runs on the main thread as a child of parentJob; the icon
     * load below uses its own IO scope instead.
     */
    private val parentJob = Job()
    val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)
    /**
     * Converted from 6 sdp to pixels once, when the fragment is constructed.
     */
    val cornerRadius: Float = ScreenUtilies.sdpToPx(6).toFloat()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?{

        // Runs before inflation so whatever it applies to the activity is in place when the layout
        // resolves its resources.
        LauncherUtils.applyLanguage(requireActivity())

        val v = inflater.inflate(R.layout.fragment_launcher, container, false)
        gListView = v.findViewById(R.id.gameListView)
        searchEditText = v.findViewById(R.id.searchEditText)
        searchBtn = v.findViewById(R.id.searchBtn)
        val addFolderBtn: FloatingActionButton = v.findViewById(R.id.addFolderBtn)
        gameBalloonAnchor = v.findViewById(R.id.gameBalloonAnchorView)

        games = ArrayList()
        // games is the list the full adapter shows and the one each search filters; search results
        // are a separate list.
        games = LauncherUtils.getGameList()

        val gridLayoutManager = GridListManager(requireActivity(), ScreenUtilies.sdpToPx(64))

        gridLayoutManager.orientation = RecyclerView.VERTICAL
        gListView.layoutManager = gridLayoutManager

        val gAdapter = GameListAdapter(games)
        val callback = ItemMoveCallback(gAdapter)
        tHelper = ItemTouchHelper(callback)
        // The helper is attached before the adapter is set; both refer to gAdapter.
        tHelper.attachToRecyclerView(gListView)

        gListView.adapter = gAdapter

        searchEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Both the search and done keys run the search; any other action returns false
                // untouched.
                if(actionId == EditorInfo.IME_ACTION_SEARCH  || actionId == EditorInfo.IME_ACTION_DONE){
                    val searchValue = textView.editableText.toString()
                    // The query is read from the field at the moment of the action, not as the
                    // user types.
                    val gList = LauncherUtils.searchGames(games, searchValue)
                    val sAdapter = GameListAdapter(gList)
                    // Reordering is disabled while showing search results
                    val sCallback = ItemMoveCallbackDisabled(sAdapter)
                    // Without detaching, the old helper would keep its touch listener on the list
                    // alongside the new one.
                    tHelper.attachToRecyclerView(null)
                    tHelper = ItemTouchHelper(sCallback)
                    tHelper.attachToRecyclerView(gListView)
                    gListView.adapter = sAdapter
                    isSearched = true
                    searchEditText.clearFocus()
                    val inputMethodManager: InputMethodManager =
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // HIDE_NOT_ALWAYS: a keyboard the user opened explicitly stays up.
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    searchBtn.setImageDrawable(requireContext().resources.getDrawable(R.drawable.cancel))
                    // Returning false leaves the editor's default handling of the action in place.
                    return false
                }
                return false
            }
        })

        searchEditText.setOnKeyListener(ConsumeBackKeyListener)

        searchBtn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if(isSearched) {
                    // text is nullable, hence the comparison with true before clearing.
                    if(searchEditText.text?.isNotEmpty() == true){
                        searchEditText.text!!.clear()
                    }
                    // A fresh adapter over the full games list with the drag-enabled callback
                    // restores reordering.
                    val sAdapter = GameListAdapter(games)
                    val sCallback = ItemMoveCallback(sAdapter)
                    tHelper.attachToRecyclerView(null)
                    tHelper = ItemTouchHelper(sCallback)
                    tHelper.attachToRecyclerView(gListView)
                    gListView.adapter = sAdapter
                    searchBtn.setImageDrawable(requireContext().resources.getDrawable(R.drawable.search))
                    isSearched = false
                }
            }
        })

        // The balloon spans 0.6 of the screen width, and the preference name with a show time of 1
        // lets the library record it and stop showing it after once.
        val addBalloon = Balloon.Builder(requireContext())
            .setArrowSize(10)
            .setWidthRatio(0.6f)
            .setArrowOrientation(ArrowOrientation.RIGHT)
            .setCornerRadius(4f)
            .setAlpha(1f)
            .setText(requireContext().resources.getString(R.string.balloon_add))
            .setBackgroundColor(
                LauncherUtils.getColorFromTheme(
                requireContext(),
                R.attr.primaryColor
            ))
            .setTextColor(LauncherUtils.getColorFromTheme(
                requireContext(),
                R.attr.backgroundColor
            ))
            .setBalloonAnimation(BalloonAnimation.FADE)
            .setPreferenceName("addBallon")
            .setShowTime(1)
            .setDismissWhenClicked(true)
            .build()
        // The balloon is shown only while the activity is alive; showing a popup over a destroyed
        // or finishing window fails. It shows only over an anchor attached to its window, which
        // the new view is not yet, so the call waits for the attachment.
        if((!requireActivity().isDestroyed) and (!requireActivity().isFinishing))
            addFolderBtn.post { addBalloon.showAlignLeft(addFolderBtn) }

        addFolderBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The hint is dismissed so it does not stay over the dialog.
                if(addBalloon.isShowing)
                    addBalloon.dismiss()
                showAddGameDialog(requireContext())
            }

        })

        return v
    }

    fun showAddGameDialog(context: Context){
        addGameDialog = MaterialDialog(requireContext())
            .customView(R.layout.dialog_addgame)
        val dialogView = addGameDialog.getCustomView()
        // cancelable(false) keeps back presses and outside taps from closing the progress dialog.
        val progDialog = MaterialDialog(requireContext()).cancelable(false).customView(R.layout.dialog_progress)
        val progressLayout = progDialog.getCustomView()
        val progressBar = progressLayout.findViewById<ProgressBar>(R.id.dialogProgressBar)
        gameTitleLay = dialogView.findViewById(R.id.joiAddGameViewTitleLay)
        val gameVersionLay = dialogView.findViewById<TextInputLayout>(R.id.joiAddGameViewVersionLay)
        val gameIconBtn = dialogView.findViewById<MaterialButton>(R.id.joiAddGameViewIconPathButton)
        gameIconText = dialogView.findViewById(R.id.joiAddGameViewIconPathText)
        gameIconImageView = dialogView.findViewById(R.id.joiAddGameViewIconPathImageView)
        val gameFileBtn = dialogView.findViewById<MaterialButton>(R.id.joiAddGameViewGamePathButton)
        gameFileText = dialogView.findViewById(R.id.joiAddGameViewGamePathText)
        val gameAddBtn = dialogView.findViewById<MaterialButton>(R.id.joiAddGameViewAddGameButton)
        gameIcon = ""
        gameFile = ""
        // Title and version start as "" and are shared only with AddGameClickListener.
        val gameTitle = AtomicReference<String?>("")
        val gameVersion = AtomicReference<String?>("")
        progressBar.isIndeterminate = true

        gameFileBtn.setOnClickListener(ChooseGameFileClickListener(this))
        gameIconBtn.setOnClickListener(ChooseGameIconClickListener(this))
        gameAddBtn.setOnClickListener(AddGameClickListener(this, gameTitle, gameVersion, gameVersionLay, progDialog))

        // On dismiss the text fields and path labels are emptied; gameIcon and gameFile stay until
        // the next rebuild.
        addGameDialog.onDismiss {
            gameTitleLay.editText?.editableText?.clear()
            gameVersionLay.editText?.editableText?.clear()
            gameIconText.text = ""
            gameFileText.text = ""
        }

        addGameDialog.show()

    }

    fun showAddGameDialogWithIntent(uri: Uri) {
        // getRealPath may give null; it is logged as an empty string.
        val filePath = RealPath.getRealPath(requireContext(), uri)
        LogUtils.log("File path = " + (filePath ?: ""))
        // Building the dialog first makes gameTitleLay, gameFileText, gameIconImageView and
        // addGameDialog point at the new dialog before they are filled.
        showAddGameDialog(requireContext())
        // With a null or blank path no fields are prefilled.
        if (!filePath.isNullOrBlank()) {
            val file = File(filePath)
            // For /sdcard/Games/Foo/Game.exe this is /sdcard/Games/Foo/Game.ini, and the next
            // three resolve under /sdcard/Games/Foo.
            val iniFile =
                File(file.parent + File.separator + file.nameWithoutExtension + ".ini")
            val rpgmakerFile =
                File(file.parent + File.separator + "www/data/System.json")
            val rpgmakervxFile =
                File(file.parent + File.separator + "game/options.rpy")
            val tyranobuilderFile =
                File(file.parent + File.separator + "data/system/Config.tjs")
            // Take the title from a known config file next to the executable, else from the folder name
            var title: String?
            if (iniFile.exists()) title = FileUtils.getGameNameFromFile(iniFile) else
                if (rpgmakerFile.exists()) title = FileUtils.getGameNameFromFile(rpgmakerFile) else
                    if (rpgmakervxFile.exists()) title = FileUtils.getGameNameFromFile(
                        rpgmakervxFile
                    ) else
                        if (tyranobuilderFile.exists()) title =
                            FileUtils.getGameNameFromFile(tyranobuilderFile) else
                                title = file.parentFile.name
            gameTitleLay.editText?.editableText?.clear()
            // A null title from getGameNameFromFile leaves the field empty.
            gameTitleLay.editText?.editableText?.append(title ?: "")
            // The full path is kept for adding, while the label shows only the file name, such as
            // Game.exe.
            gameFile = file.absolutePath
            gameFileText.text = file.name
            // Coil's clear cancels any pending image request on the view and removes its image
            // before the new icon loads.
            gameIconImageView.clear()
            // LoadGameIconBlock fills this on the IO thread and ShowGameIconOnCompletion reads it
            // when the job finishes; the AtomicReference carries the value between those threads.
            val gameIconFile = AtomicReference<File?>(null)
            CoroutineScope(Dispatchers.IO).async(block = LoadGameIconBlock(gameIconFile, file))
                .invokeOnCompletion(ShowGameIconOnCompletion(this, gameIconFile))
            addGameDialog.show()
        }
    }

    /**
     * Returns the list view set in onCreateView, which may hold the search adapter.
     */
    fun getGListView(): RecyclerView{
        return gListView
    }

    /**
     * Returns the full game list even while search results are shown.
     */
    fun getGList(): MutableList<Game>{
        return games
    }
}
