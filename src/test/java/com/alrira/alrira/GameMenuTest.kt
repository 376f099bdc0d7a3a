/*
 * Robolectric tests of the menu that a long press on a launcher card opens, followed by the
 * helpers that the launcher tests share. Each test stores games with launcherWith, opens the menu
 * with longPress, taps an entry with pickEntry, then drives the follow-up dialog or file chooser.
 * It checks the games stored in Paper, files under external storage and the card titles.
 * RecyclerView creates its child views during layout, so the helpers that read cards or menu
 * entries measure and lay out the list themselves first. Results that arrive later are awaited
 * with waitUntil or dialogSaying instead of being asserted at once.
 */
package com.alrira.alrira

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.activities.PluginEditorActivity
import com.alrira.alrira.models.Game
import com.google.android.material.textfield.TextInputLayout
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

/** The game menu that a long press on a card of the launcher opens. */
@RunWith(AlriRaTestRunner::class)
class GameMenuTest {
    private val app = RuntimeEnvironment.getApplication()

    // Paper keeps its book in a static map that outlives each test's app: each test starts and
    // ends with it empty.
    @Before @After
    fun emptyBook() = Paper.book().destroy()

    @Test
    fun longPressOnAnMvCardOffersItsMenuEditSavesAndEditPluginsOpensTheEditor() {
        // Three parents up from www/icon/icon.png is the game folder, Games/Quest.
        val folder = storageFile("Games/Quest/www/icon/icon.png", app.assets.open("icon.png").readBytes()).parentFile!!.parentFile!!.parentFile!!
        // A second image in the game folder, picked as the new icon later.
        val cover = storageFile("Games/Quest/cover.png", app.assets.open("iconwhite.png").readBytes())
        // The icon is stored as an absolute path, while the edit form shows only its file name.
        val game = Game("Quest", "Quest", folder.path, "www/index.html", "${folder.path}/www/icon/icon.png", "1.0", "rpgmmv")
        val activity = launcherWith(game)

        val menu = longPress(activity, "Quest")
        // The whole menu of an rpgmmv game, in order; the text of each entry is flattened into one
        // list.
        assertEquals(listOf(R.string.patch, R.string.export, R.string.decrypt, R.string.edit_plugins, R.string.edit,
            R.string.delete, R.string.cancel).map { app.getString(it) }, dialogEntries(menu).flatMap { texts(it) })
        pickEntry(menu, app.getString(R.string.edit))
        var form = latestDialog().getCustomView()
        val title = form.findViewById<TextInputLayout>(R.id.joiEditGameViewTitleLay).editText!!
        val version = form.findViewById<TextInputLayout>(R.id.joiEditGameViewVersionLay).editText!!
        assertEquals(listOf("Quest", "1.0", "icon.png"), listOf(title.text.toString(), version.text.toString(),
            form.findViewById<TextView>(R.id.joiEditGameViewIconPathText).text.toString()))
        title.setText("Quest Deluxe"); version.setText("2.0")
        form.findViewById<View>(R.id.joiEditGameViewSaveGameButton).performClick(); idle()
        // No other icon was picked: the game keeps its own.
        assertEquals(listOf("Quest Deluxe", "2.0", game.icon), storedGames().getValue("Quest").let { listOf(it.title, it.version, it.icon) })
        // The card shows the new title without relaunching the activity.
        assertEquals(listOf("Quest Deluxe"), cardTitles(activity))

        // The menu is now found by the new title, yet the stored entry is still read under the key
        // "Quest", so editing the title doesn't move the entry.
        pickEntry(longPress(activity, "Quest Deluxe"), app.getString(R.string.edit))
        form = latestDialog().getCustomView()
        form.findViewById<View>(R.id.joiEditGameViewIconPathButton).performClick(); idle()
        choose("cover.png")
        assertEquals("cover.png", form.findViewById<TextView>(R.id.joiEditGameViewIconPathText).text.toString())
        form.findViewById<View>(R.id.joiEditGameViewSaveGameButton).performClick(); idle()
        // The form showed only "cover.png", but the absolute path of the picked file is what gets
        // stored.
        assertEquals(cover.path, storedGames().getValue("Quest").icon)

        pickEntry(longPress(activity, "Quest Deluxe"), app.getString(R.string.edit_plugins))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PluginEditorActivity::class.java.name, started.component!!.className)
        // The editor gets the game folder, i.e. Games/Quest, not its www folder.
        assertEquals(folder.path, started.getStringExtra("gameFolder"))
    }

    @Test
    fun patchTakesTheArchivesNonBlankFieldsAndGoesIntoPatchForXpVxAceTypes() {
        val saga = Game("Saga", "Saga", storageFile("Games/Saga/Game.exe").parent, "Game.exe", "", "1.0", "rpgmxp")
        val quest = Game("Quest", "Quest", storageFile("Games/Quest/www/index.html").parentFile!!.parent, "www/index.html", "", "1.0", "rpgmmv")
        // Saga's config leaves version blank and Quest's leaves title blank; a blank field must
        // not overwrite the stored value, so Saga keeps 1.0 and Quest keeps its title.
        writeRga(storageFile("patches/saga.rga"), "title=Saga Fixed\nid=Saga\nversion=\nexecFile=Game.exe\nicon=icon.png\ntype=rpgmxp", "Data/Scripts.rxdata")
        writeRga(storageFile("patches/quest.rga"), "title=\nid=Quest\nversion=2.0\nexecFile=www/index.html\nicon=www/icon/icon.png\ntype=rpgmmv", "www/js/fix.js")
        // A file that is not an archive, which the chooser must hide.
        storageFile("patches/readme.txt")
        val activity = launcherWith(saga, quest)

        pickEntry(longPress(activity, "Saga"), app.getString(R.string.patch))
        choose("patches", "saga.rga", hidden = "readme.txt")
        // The completion dialog is closed before the next menu opens, so latestDialog then finds
        // the menu and not this dialog.
        dialogSaying(app.getString(R.string.patch_completed)).getActionButton(WhichButton.POSITIVE).performClick(); idle()
        pickEntry(longPress(activity, "Quest"), app.getString(R.string.patch))
        choose("patches", "quest.rga")
        dialogSaying(app.getString(R.string.patch_completed))

        // Files from an xp archive land under patch/ in the game folder, not in place; those from
        // an mv archive go straight into the folder.
        assertTrue(File(saga.folder, "patch/Data/Scripts.rxdata").isFile)
        assertFalse(File(saga.folder, "Data").exists())
        assertTrue(File(quest.folder, "www/js/fix.js").isFile)
        assertFalse(File(quest.folder, "patch").exists())
        val stored = storedGames()
        assertEquals(listOf("Saga Fixed", "1.0", "icon.png"), stored.getValue("Saga").let { listOf(it.title, it.version, it.icon) })
        assertEquals(listOf("Quest", "2.0", "www/icon/icon.png"), stored.getValue("Quest").let { listOf(it.title, it.version, it.icon) })
        // Cards keep their stored order, and Saga's card shows the title taken from its archive.
        assertEquals(listOf("Saga Fixed", "Quest"), cardTitles(activity))
    }

    @Test
    fun exportWritesCfgAndIconAndPacksAnRgaOfTheGameFolder() {
        val icon = storageFile("Games/Quest/www/icon/icon.png", app.assets.open("icon.png").readBytes())
        val folder = icon.parentFile!!.parentFile!!.parentFile!!
        storageFile("Games/Quest/www/index.html", "<html></html>".toByteArray())
        File(Environment.getExternalStorageDirectory(), "Exports").mkdirs()
        val quest = Game("Quest", "Quest", folder.path, "www/index.html", icon.path, "1.0", "rpgmmv")
        // Lost's folder is never created: it is the failing case at the end.
        val lost = Game("Lost", "Lost", File(folder.parentFile, "Lost").path, "Game.exe", "icon.png", "1.0", "rpgmxp")
        // The title differs from the id, and the archive is named after the id: EmberSaga.rga.
        val ember = Game("Ember Saga", "EmberSaga", storageFile("Games/Ember/Data/Scripts.rvdata2").parentFile!!.parent, "Game.exe", "", "1.0", "rpgmvxace")
        // A null icon, against Ember's empty string.
        val moon = Game("Moon", "Moon", storageFile("Games/Moon/Data/Scripts.rxdata").parentFile!!.parent, "Game.exe", null, "1.0", "rpgmxp")
        val activity = launcherWith(quest, lost, ember, moon)
        // Each export picks the Exports folder as its destination.
        fun export(title: String) { pickEntry(longPress(activity, title), app.getString(R.string.export)); choose("Exports") }

        export("Quest")
        dialogSaying(app.getString(R.string.exported)).getActionButton(WhichButton.POSITIVE).performClick(); idle()
        // The config is written into the game folder in this key order, with the icon reduced to
        // the bare name icon.png.
        assertEquals("title=Quest\nid=Quest\nexecFile=www/index.html\nicon=icon.png\nversion=1.0\ntype=rpgmmv",
            File(folder, "game.cfg").readText())
        assertTrue(File(folder, "icon.png").readBytes().contentEquals(icon.readBytes()))
        // The .rga is read as a zip: it holds the folder's files and the copied icon.
        ZipFile(File(Environment.getExternalStorageDirectory(), "Exports/Quest.rga")).use { rga ->
            assertTrue(rga.getEntry("www/index.html") != null && rga.getEntry("icon.png") != null) }

        // Without an icon the game folder gains no icon.png, nor the archive.
        export("Ember Saga")
        dialogSaying(app.getString(R.string.exported)).getActionButton(WhichButton.POSITIVE).performClick(); idle()
        assertFalse(File(ember.folder, "icon.png").exists())
        ZipFile(File(Environment.getExternalStorageDirectory(), "Exports/EmberSaga.rga")).use { rga ->
            assertTrue(rga.getEntry("game.cfg") != null && rga.entries().toList().none { it.name.startsWith("icon.png") }) }
        // Nor with no icon stored at all
        export("Moon")
        dialogSaying(app.getString(R.string.exported)).getActionButton(WhichButton.POSITIVE).performClick(); idle()
        assertTrue(File(Environment.getExternalStorageDirectory(), "Exports/Moon.rga").isFile)

        // A game whose folder is gone has nothing to pack.
        export("Lost")
        dialogSaying(app.getString(R.string.export_failed))
    }

    @Test
    fun deleteKeepsAllOnNoAndOnYesDropsEntryAndDataAndTheGameFolderOnlyWhenTicked() {
        val alpha = Game("Alpha", "Alpha", storageFile("Games/Alpha/Game.exe").parent, "Game.exe", "", "1.0", "rpgmxp")
        val beta = Game("Beta", "Beta", storageFile("Games/Beta/Game.exe").parent, "Game.exe", "", "1.0", "rpgmxp")
        val activity = launcherWith(alpha, beta)
        // One save folder per game under the external files dir, named after the game, each
        // holding a file.
        val data = listOf("Alpha", "Beta").map { File(activity.getExternalFilesDir(null), it).apply { mkdirs(); File(this, "save.rvdata").writeText("s") } }

        pickEntry(longPress(activity, "Alpha"), app.getString(R.string.delete))
        // No leaves the stored games and the save data as they were.
        latestDialog().getActionButton(WhichButton.NEGATIVE).performClick(); idle()
        assertEquals(listOf("Alpha", "Beta"), storedGames().keys.toList())
        assertTrue(data[0].exists())

        pickEntry(longPress(activity, "Alpha"), app.getString(R.string.delete))
        // No idle here: deletion is awaited through the card list instead.
        latestDialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitUntil("Alpha deleted") { cardTitles(activity) == listOf("Beta") }
        assertEquals(listOf("Beta"), storedGames().keys.toList())
        assertFalse(data[0].exists())
        // Without the ticked box the game folder itself survives.
        assertTrue(File(alpha.folder).isDirectory)

        pickEntry(longPress(activity, "Beta"), app.getString(R.string.delete))
        // Ticking the prompt extends the deletion to the game folder.
        latestDialog().getCheckBoxPrompt().performClick()
        latestDialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitUntil("Beta deleted") { storedGames().isEmpty() }
        assertFalse(data[1].exists() || File(beta.folder).exists())
    }
}

// Steps of the launcher's game tests (GameMenuTest, GameLaunchTest, PluginEditorTest).

/** The launcher behind the protection check, with these games stored and storage granted. */
internal fun launcherWith(vararg games: Game): MainActivity {
    // Storage access and the intro flag are set before the launch, so the activity finds them when
    // it starts.
    grantStorage()
    Paper.book().write("introFinished", true)
    storeGames(*games)
    // launchBehindCheck returns a controller; get() gives its activity.
    return launchBehindCheck().get()
}

/**
 * Lays out the launcher's game list at 1000 by 1000 pixels and returns the cards that this layout
 * created, in list order.
 */
internal fun gameCards(activity: Activity): List<View> {
    val list = gameList(activity)
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1000, 1000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

internal fun cardTitles(activity: Activity) = gameCards(activity).map { it.findViewById<TextView>(R.id.titleView).text.toString() }

/**
 * single throws when no card or more than one card carries the title.
 */
internal fun gameCard(activity: MainActivity, title: String) =
    gameCards(activity).single { it.findViewById<TextView>(R.id.titleView).text.toString() == title }

/**
 * Holds a finger on the card and lifts it where it went down: ItemTouchHelper starts a drag and
 * ends it in place, and the adapter opens the game menu.
 */
internal fun longPress(activity: MainActivity, title: String): MaterialDialog {
    val card = gameCard(activity, title)
    val list = card.parent as RecyclerView
    // left and top are relative to the list, which receives the events, so this is the card's
    // centre in the list's coordinates.
    val x = card.left + card.width / 2f
    val y = card.top + card.height / 2f
    // Both events share one down time so that they form one gesture.
    val down = SystemClock.uptimeMillis()
    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    // Advances the clock by twice the long-press timeout (1000 ms for a 500 ms timeout), so the
    // long press fires while the finger is still down.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L))
    // Lifted where it went down, so the drag ends with no movement.
    list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    return latestDialog()
}

/**
 * Throws if no dialog was shown or the latest one is not a MaterialDialog.
 */
internal fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

/** The entries of a dialog's list (the game menu), after a layout pass. */
internal fun dialogEntries(dialog: MaterialDialog): List<View> {
    val list = dialog.getRecyclerView()
    // 5000 pixels of height give enough room for all seven menu entries to be created.
    list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 800, 5000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** Taps the entry of a dialog's list that reads [text]. */
internal fun pickEntry(dialog: MaterialDialog, text: String) {
    // Matches an entry whose only text equals [text]; single throws on zero or several matches.
    dialogEntries(dialog).single { texts(it) == listOf(text) }.performClick()
    idle()
}

/** Waits until the latest dialog says [text], and returns that dialog. */
internal fun dialogSaying(text: String): MaterialDialog {
    // The safe cast keeps waiting while no dialog, or one of another kind, is the latest, instead
    // of throwing.
    waitUntil("'$text'") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.let { texts(it.view).contains(text) } == true }
    return latestDialog()
}

