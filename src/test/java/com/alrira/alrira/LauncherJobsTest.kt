/*
 * Drives the launcher end to end under Robolectric. Each test seeds Paper's book (the
 * "introFinished" flag, the "gMap" map of games, and theme and language keys) and files under
 * external storage. It then starts MainActivity through launchBehindCheck and works the screen by
 * clicks, menu items, intents or touch events. Afterwards it checks both the views and what Paper
 * holds, waiting for background work with waitUntil and for main-looper work with idle. The
 * top-level helpers at the end build that state and find the views, windows and buttons the tests
 * read.
 */
package com.alrira.alrira

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.activities.IntroActivity
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.fragments.PrivacyPolicyFragment
import com.alrira.alrira.fragments.TOSFragment
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.LauncherUtils
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import com.skydoves.balloon.BalloonPersistence
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The launcher: first run, its screen, adding and importing games, search, reorder and invalidate, each run from the program's own start. */
@RunWith(AlriRaTestRunner::class)
class LauncherJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks Environment again rather than keeping a value read when the test
     * instance was built.
     */
    private val root: File get() = Environment.getExternalStorageDirectory()

    // Paper keeps its books in static state, which outlives a test in the same sandbox.
    @Before
    fun emptyPaper() = Paper.book().destroy()

    @Test
    fun firstRunIntroHoldsOnTermsAndPrivacyAndDoneOpensTheLauncher() {
        // Without "introFinished", create() throws the message launchBehindCheck expects, but here
        // the controller is not driven on. The test reads the activity MainActivity queued and
        // checks that it is finishing.
        startProviders()
        val main = Robolectric.buildActivity(MainActivity::class.java)
        assertEquals("Wrong game format", assertThrows(Exception::class.java) { main.create() }.message)
        // The same intent builds IntroActivity below, so the intro starts with whatever
        // MainActivity put in it.
        val handOff = shadowOf(main.get()).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, handOff.component!!.className)
        assertTrue(main.get().isFinishing)

        val intro = Robolectric.buildActivity(IntroActivity::class.java, handOff).setup().get()
        idle()
        // single() fails unless exactly one fragment is visible, so every call also asserts that
        // the intro shows one page at a time.
        fun shown() = intro.supportFragmentManager.fragments.single { it.isVisible }
        fun press(button: String) { buttonWithDescription(intro, button).performClick(); idle() }
        // Both the terms and the privacy page are expected to hold a view with the id tosCheckBox.
        fun tick() { shown().requireView().findViewById<MaterialCheckBox>(R.id.tosCheckBox).performClick(); idle() }
        assertTrue(texts(shown().requireView()).contains(app.getString(R.string.intro1_title)))
        // Four presses walk from the first page to the terms page. The Next after it, with the box
        // unticked, must leave that page in place.
        repeat(4) { press("Next") }
        assertTrue(shown() is TOSFragment)
        press("Next")
        assertTrue(shown() is TOSFragment)
        tick(); press("Next")
        assertTrue(shown() is PrivacyPolicyFragment)
        press("Next")
        assertTrue(shown() is PrivacyPolicyFragment)
        tick(); press("Next")
        assertTrue(texts(shown().requireView()).contains(app.getString(R.string.intro5_title)))
        // Reaching the last page is not enough: the flag is written only once Done is pressed.
        assertFalse(Paper.book().contains("introFinished"))
        assertEquals(View.VISIBLE, buttonWithDescription(intro, "Done").visibility)
        press("Done")
        assertTrue(Paper.book().read("introFinished", false)!!)
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun launcherShowsTheStoredGamesInTheStoredThemeAndLanguageWithItsBalloons() {
        // Balloon keeps its shown-once counts in static state, which outlives a test in the same sandbox.
        BalloonPersistence.getInstance(app).clearAllPersistedData()
        val res = app.resources
        Paper.book().write("introFinished", true)
        // The theme is a Pair of (background, primary): the assertions below read the first as
        // backgroundColor and the second as primaryColor.
        Paper.book().write("theme", Pair(res.getColor(R.color.colorBackgroundAmoled), res.getColor(R.color.colorMint)))
        Paper.book().write("followsystemtheme", false)
        Paper.book().write("language", "de")
        // The bundled icon gives the loader a real image to decode. "Plain" gets an empty icon
        // path from gameInRoot.
        val icon = storageFile("Quest/icon.png", app.assets.open("icon.png").readBytes())
        storeGames(gameInRoot("Quest", icon = icon.path), gameInRoot("Plain"))
        val activity = launchBehindCheck().get()

        assertEquals(res.getColor(R.color.colorMint), LauncherUtils.getColorFromTheme(activity, R.attr.primaryColor))
        assertEquals(res.getColor(R.color.colorBackgroundAmoled), LauncherUtils.getColorFromTheme(activity, R.attr.backgroundColor))
        assertEquals("de", activity.resources.configuration.locales[0].language)
        assertEquals(listOf("Quest", "Plain"), cardTitles(activity))
        val questIcon = gameList(activity).getChildAt(0).findViewById<ImageView>(R.id.iconView)
        waitUntil("the stored icon to load") { questIcon.drawable is BitmapDrawable }
        // Balloons are popup windows outside the activity's view tree, so their texts are
        // collected from every window root.
        val shownTexts = windowRoots().flatMap { texts(it) }
        assertTrue(shownTexts.contains(app.getString(R.string.balloon_option)))
        assertTrue(shownTexts.contains(app.getString(R.string.balloon_add)))
    }

    @Test
    fun plusButtonAddsTheChosenGameWithTheEngineFoundInItsFolder() {
        grantStorage()
        // Data/System.rxdata marks the folder as rpgmxp (see the engine cases in
        // LauncherRulesTest). readme.txt sits in the root, where the chooser's filter must hide
        // it.
        storageFile("Quest/Game.exe")
        storageFile("Quest/Data/System.rxdata")
        val icon = storageFile("Quest/icon.png", app.assets.open("icon.png").readBytes())
        storageFile("readme.txt")
        Paper.book().write("introFinished", true)
        val activity = launchBehindCheck().get()

        activity.findViewById<View>(R.id.addFolderBtn).performClick(); idle()
        val add = ShadowDialog.getLatestDialog() as MaterialDialog
        val form = add.getCustomView()
        form.findViewById<View>(R.id.joiAddGameViewGamePathButton).performClick(); idle()
        // The chooser opens in the default folder (external storage) and lists only games' files.
        choose("Quest", "Game.exe", hidden = "readme.txt")
        form.findViewById<View>(R.id.joiAddGameViewIconPathButton).performClick(); idle()
        choose("Quest", "icon.png", hidden = "readme.txt")
        form.findViewById<TextInputLayout>(R.id.joiAddGameViewTitleLay).editText!!.setText("Quest Two")
        form.findViewById<TextInputLayout>(R.id.joiAddGameViewVersionLay).editText!!.setText("1.2")
        // No idle here: the game is added in the background, and waitUntil polls until its card
        // shows.
        form.findViewById<View>(R.id.joiAddGameViewAddGameButton).performClick()

        waitUntil("the game in the list") { cardTitles(activity).contains("Quest Two") }
        // The id comes from the title: "Quest Two" is stored under "QuestTwo".
        val game = storedGames().getValue("QuestTwo")
        // The folder is the chosen file's parent, execFile only its name, icon the full path, and
        // type is detected from the folder's marker.
        assertEquals(listOf("Quest Two", File(root, "Quest").path, "Game.exe", icon.path, "1.2", "rpgmxp"),
            listOf(game.title, game.folder, game.execFile, game.icon, game.version, game.type))
    }

    @Test
    fun incomingGameFileOpensTheAddDialogFilledIn() {
        storageFile("Saga/Game.exe")
        // Game.ini supplies the title expected below. cover.png is the folder's only image, so it
        // is expected as the icon.
        storageFile("Saga/Game.ini", "[Game]\nLibrary=RGSS104E.dll\nTitle=Saga of Tests\n".toByteArray())
        storageFile("Saga/Data/System.rxdata")
        storageFile("Saga/cover.png", app.assets.open("icon.png").readBytes())
        Paper.book().write("introFinished", true)
        val controller = launchBehindCheck()

        // As a file manager hands it on: a document of the external storage provider.
        val document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Saga/Game.exe")
        controller.newIntent(Intent(Intent.ACTION_VIEW, document))
        lateinit var form: View
        waitUntil("the icon found for the game") {
            // as? gives null until a MaterialDialog has been shown, and the lambda then returns
            // false to keep polling. The icon text is filled in after the dialog appears, so the
            // wait ends only on both.
            val dialog = ShadowDialog.getLatestDialog() as? MaterialDialog
            form = dialog?.getCustomView() ?: return@waitUntil false
            dialog.isShowing && form.findViewById<TextView>(R.id.joiAddGameViewIconPathText).text.toString() == "cover.png"
        }
        assertEquals("Saga of Tests", form.findViewById<TextInputLayout>(R.id.joiAddGameViewTitleLay).editText!!.text.toString())
        assertEquals("Game.exe", form.findViewById<TextView>(R.id.joiAddGameViewGamePathText).text.toString())
    }

    @Test
    fun importedRgaIsExtractedAddedAndUpdatedOnReimport() {
        grantStorage()
        // game.cfg holds key=value lines. Its id names the folder under the external files
        // directory where the game is extracted, and the archive carries no icon.png.
        writeRga(File(root, "quest.rga"), "title=Zip Quest\nid=ZipQuest\nexecFile=Game.exe\nicon=icon.png\nversion=1.0\ntype=rpgmxp\n",
            "Game.exe", "Data/System.rxdata")
        Paper.book().write("introFinished", true)
        val activity = launchBehindCheck().get()

        // Round 0 imports the archive fresh and expects add_game_suc. Round 1 imports the same id
        // again and expects add_game_suc_upd. Each round closes the result dialog with its
        // positive button, so the next round starts from the launcher.
        repeat(2) { round ->
            activity.onOptionsItemSelected(activity.toolbar.menu.findItem(R.id.actionbar_import)); idle()
            choose("quest.rga")
            val said = app.getString(if (round == 0) R.string.add_game_suc else R.string.add_game_suc_upd)
            waitUntil("'$said'") { texts((ShadowDialog.getLatestDialog() as MaterialDialog).view).contains(said) }
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick(); idle()
        }
        val folder = File(activity.getExternalFilesDir(null), "ZipQuest")
        assertTrue(File(folder, "Data/System.rxdata").isFile)
        // The archive has no icon.png: the bundled one stands in.
        assertTrue(File(folder, "icon.png").readBytes().contentEquals(app.assets.open("icon.png").readBytes()))
        val game = storedGames().getValue("ZipQuest")
        assertEquals(listOf("Zip Quest", folder.path, "rpgmxp"), listOf(game.title, game.folder, game.type))
        // One card after two imports: the second import replaced the game rather than adding a
        // copy.
        assertEquals(listOf("Zip Quest"), cardTitles(activity))
    }

    @Test
    fun searchShowsMatchingTitlesIgnoringCaseAndCancelBringsAllBack() {
        Paper.book().write("introFinished", true)
        storeGames(gameInRoot("Alpha Quest"), gameInRoot("Beta"), gameInRoot("the alphabet"))
        val activity = launchBehindCheck().get()

        val search = activity.findViewById<AppCompatEditText>(R.id.searchEditText)
        // "ALPHA" matches "Alpha Quest" and "the alphabet" as text inside the title, ignoring
        // case, but not "Beta". The stored order is kept.
        search.setText("ALPHA")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH); idle()
        assertEquals(listOf("Alpha Quest", "the alphabet"), cardTitles(activity))
        // With a search shown, the search button cancels it: the text is cleared and every game
        // returns.
        activity.findViewById<View>(R.id.searchBtn).performClick(); idle()
        assertEquals(listOf("Alpha Quest", "Beta", "the alphabet"), cardTitles(activity))
        assertEquals("", search.text.toString())
    }

    @Test
    fun draggingACardSavesTheNewOrder() {
        Paper.book().write("introFinished", true)
        storeGames(gameInRoot("One"), gameInRoot("Two"), gameInRoot("Three"))
        // The launcher started again, as a theme change or the intro's hand-off does
        launchBehindCheck().pause().stop().destroy()
        val activity = launchBehindCheck().get()
        // The cards as the window laid them out, one row of the grid.
        val list = gameList(activity)
        // dx is the distance between the first two cards' left edges, and (x, y) is the first
        // card's centre, so each move is measured in card widths.
        val from = list.getChildAt(0)
        val dx = (list.getChildAt(1).left - from.left).toFloat()
        val x = from.left + from.width / 2f
        val y = from.top + from.height / 2f
        // Every event of the gesture shares this down time, as one MotionEvent gesture requires.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, tx: Float) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, tx, y, 0))
            idle()
        }
        touch(MotionEvent.ACTION_DOWN, x)
        // A second of looper time passes with the finger held down before any move, so anything
        // the press schedules on the looper within that second has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Past the next card's middle, so the drag swaps the two.
        for (step in 1..5) touch(MotionEvent.ACTION_MOVE, x + dx * step / 4)
        touch(MotionEvent.ACTION_UP, x + dx * 5 / 4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // The swap must reach Paper: the keys of "gMap" follow the new card order.
        waitUntil("the new order saved") { storedGames().keys.toList() == listOf("Two", "One", "Three") }
        assertEquals(listOf("Two", "One", "Three"), cardTitles(activity))
    }

    @Test
    fun invalidateDropsGamesWhoseFolderIsGoneAndReloads() {
        Paper.book().write("introFinished", true)
        // Only "Kept" gets a folder on disk. "Gone" points at a path that does not exist.
        storageFile("Kept/Game.exe")
        storeGames(gameInRoot("Kept"), gameInRoot("Gone"))
        val activity = launchBehindCheck().get()
        assertEquals(listOf("Kept", "Gone"), cardTitles(activity))

        activity.onOptionsItemSelected(activity.toolbar.menu.findItem(R.id.invalidate_games))
        waitUntil("the launcher reloaded") { cardTitles(activity) == listOf("Kept") }
        assertEquals(listOf("Kept"), storedGames().keys.toList())
    }

    /**
     * The folder is root/<title> whether or not it exists, the id is generateID(title), and the
     * icon is an empty string when none is given.
     */
    private fun gameInRoot(title: String, icon: String? = null) =
        Game(title, LauncherUtils.generateID(title), File(root, title).path, "Game.exe", icon ?: "", "1.0", "rpgmxp")
}

// Steps of the launcher's tests (LauncherJobsTest, LauncherRulesTest and the game tests).

internal fun storageFile(path: String, bytes: ByteArray = path.toByteArray()): File =
    File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

/** A .rga archive: game.cfg (if given) and each entry holding its own name. */
internal fun writeRga(file: File, cfg: String?, vararg entries: String) {
    ZipOutputStream(file.outputStream()).use { zip ->
        if (cfg != null) { zip.putNextEntry(ZipEntry("game.cfg")); zip.write(cfg.toByteArray()) }
        // Each entry's content is its own name, which lets the damaged-archive test in
        // LauncherRulesTest find an entry's data in the file's bytes.
        for (e in entries) { zip.putNextEntry(ZipEntry(e)); zip.write(e.toByteArray()) }
    }
}

/**
 * The LinkedHashMap keeps the argument order, which sets the card order. A repeated id keeps the
 * first one's position but the last game's value.
 */
internal fun storeGames(vararg games: Game) =
    Paper.book().write("gMap", games.associateByTo(LinkedHashMap()) { it.id })


internal fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/** Every window's root view: activities, dialogs, popups (balloons). */
internal fun windowRoots(): List<View> {
    // WindowManagerGlobal is reached by reflection, and its mViews list holds one root per added
    // window. toList copies it, so windows opened or closed later do not change the result.
    val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
    return ReflectionHelpers.getField<List<View>>(global, "mViews").toList()
}

/**
 * single() fails unless exactly one view in the activity's window has a matching content
 * description.
 */
internal fun buttonWithDescription(activity: Activity, description: String): View =
    ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

internal fun gameList(activity: Activity): RecyclerView = activity.findViewById(R.id.gameListView)


