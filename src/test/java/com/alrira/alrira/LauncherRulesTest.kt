/*
 * Checks the rules under the launcher's actions: engine detection from a folder's files, titles
 * read from config files beside an incoming game file, the add dialog's refusals, 7-Zip extraction
 * of a large game file, and the import's refusals. Most tests get the LauncherFragment of a
 * freshly launched MainActivity and call showAddGameDialogWithIntent or a toolbar item directly.
 * Results are read from the latest dialog, from the text of any window, or from the games stored
 * in Paper.
 */
package com.alrira.alrira

import android.net.Uri
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.fragments.LauncherFragment
import com.alrira.alrira.utilities.FileUtils
import com.google.android.material.textfield.TextInputLayout
import io.paperdb.Paper
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.random.Random

/** The rules under the launcher's jobs: engine detection, titles, the add dialog's and the import's refusals. */
@RunWith(AlriRaTestRunner::class)
class LauncherRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    // Paper keeps its books in static state, which outlives a test in the same sandbox.
    @Before
    fun emptyPaper() = Paper.book().destroy()

    @Test
    fun engineIsDetectedFromTheGameFolderContents() {
        val cases = listOf(
            Triple("mv", "www/js/rpg_core.js", "rpgmmv"), Triple("mvweb", "js/rpg_core.js", "rpgmmv"),
            Triple("renpy", "game/script.rpy", "renpy"), Triple("xp", "Data/System.rxdata", "rpgmxp"),
            Triple("xp2", "Game.rgssad", "rpgmxp"), Triple("vx", "Game.rgss2a", "rpgmvx"),
            Triple("ace", "Data/System.rvdata2", "rpgmvxace"), Triple("tyrano", "tyrano/libs.js", "tyrano"),
            Triple("html", "main.html", "html"), Triple("none", "Game.exe", ""),
            // An MV marker added to a Ren'Py folder wins.
            Triple("both", "game/script.rpy", "renpy"), Triple("both", "www/js/rpg_core.js", "rpgmmv"))
        for ((folder, marker, type) in cases) {
            // storageFile creates the marker, and removing "/marker" leaves the game folder:
            // "mv/www/js/rpg_core.js" gives <storage>/mv. The two "both" cases must stay in this
            // order, because the second one relies on the first one's file still being there.
            val game = File(storageFile("$folder/$marker").path.removeSuffix("/$marker"))
            // runBlocking runs the suspend call to completion on the test thread.
            assertEquals("$folder/$marker", type, runBlocking { FileUtils.findGameTypeAsync(game) })
        }
    }

    @Test
    fun incomingFileTakesItsTitleFromTheConfigBesideIt() {
        // Each folder's config file carries "<folder> Title". linkedMapOf keeps the order in which
        // they are checked.
        val titles = linkedMapOf(
            "Ini" to ("Game.ini" to "[Game]\nTitle=Ini Title\n"),
            "Mv" to ("www/data/System.json" to """{"gameTitle":"Mv Title"}"""),
            "Rpy" to ("game/options.rpy" to "define config.name = _(\"Rpy Title\")\n"),
            "Tjs" to ("data/system/Config.tjs" to "System.title = \"Tjs Title\";\n"))
        for ((folder, config) in titles) storageFile("$folder/${config.first}", config.second.toByteArray())
        // Game.ini comes before System.json.
        storageFile("Ini/www/data/System.json", """{"gameTitle":"Not This"}""".toByteArray())
        val fragment = launcherFragment()

        // "Plain Folder" has no config, so its title falls back to the folder name.
        for (folder in titles.keys + "Plain Folder") {
            fragment.showAddGameDialogWithIntent(Uri.fromFile(storageFile("$folder/Game.exe")))
            idle()
            val form = (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
            val title = form.findViewById<TextInputLayout>(R.id.joiAddGameViewTitleLay).editText!!.text.toString()
            assertEquals(if (folder == "Plain Folder") folder else "$folder Title", title)
            (ShadowDialog.getLatestDialog() as MaterialDialog).dismiss(); idle()
        }
    }

    @Test
    fun addDialogAsksForTitleAndFileAndRefusesAnUnknownEngine() {
        val fragment = launcherFragment()
        fragment.requireView().findViewById<View>(R.id.addFolderBtn).performClick(); idle()
        val add = ShadowDialog.getLatestDialog() as MaterialDialog
        // With an empty form the dialog shows name_or_file_empty and stays open.
        add.getCustomView().findViewById<View>(R.id.joiAddGameViewAddGameButton).performClick(); idle()
        assertTrue(shownAnywhere(app.getString(R.string.name_or_file_empty)))
        assertTrue(add.isShowing)

        // A folder holding only Game.exe has no engine marker, so adding it must fail and store
        // nothing.
        fragment.showAddGameDialogWithIntent(Uri.fromFile(storageFile("Unknown/Game.exe")))
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView().findViewById<View>(R.id.joiAddGameViewAddGameButton).performClick()
        waitUntil("the not-supported snackbar") { shownAnywhere(app.getString(R.string.joiaddgameview_gametype_not_supported)) }
        assertEquals(emptyMap<String, Any>(), storedGames())
    }

    @Test
    fun gameFileOver15MiBIsExtractedWith7zipBeforeDetection() {
        val exe = storageFile("Big/Game.exe")
        // Game.exe is itself a 7z archive. COPY stores without compressing, and 16 shl 20 =
        // 16,777,216 random bytes put the file above 15 MiB (15,728,640). Random(1) repeats the
        // same bytes on every run.
        SevenZOutputFile(exe).use { out ->
            out.setContentCompression(SevenZMethod.COPY)
            for ((name, bytes) in listOf("Data/System.rxdata" to ByteArray(1), "Audio/theme.ogg" to Random(1).nextBytes(16 shl 20))) {
                out.putArchiveEntry(SevenZArchiveEntry().apply { this.name = name })
                out.write(bytes)
                out.closeArchiveEntry()
            }
        }
        val fragment = launcherFragment()
        fragment.showAddGameDialogWithIntent(Uri.fromFile(exe))
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView().findViewById<View>(R.id.joiAddGameViewAddGameButton).performClick()

        waitUntil("the game stored") { storedGames().containsKey("Big") }
        assertEquals("rpgmxp", storedGames().getValue("Big").type)
        // The archive is unpacked beside Game.exe, so the rpgmxp marker is found there.
        assertTrue(File(exe.parentFile, "Data/System.rxdata").isFile)
    }

    @Test
    fun importRefusesANonZipAndAnArchiveWithoutGameCfg() {
        grantStorage()
        storageFile("broken.rga", "not a zip".toByteArray())
        writeRga(storageFile("nocfg.rga"), null, "Game.exe", "Data/System.rxdata")
        // An archive whose Game.exe is damaged
        val damaged = storageFile("damaged.rga")
        writeRga(damaged, "title=Damaged\nid=Damaged\ntype=rpgmxp", "Game.exe")
        val bytes = damaged.readBytes()
        // ISO_8859_1 maps each byte to one char, so the index is a byte offset. The first
        // "Game.exe" is the local header's name, and the entry's data follows it directly.
        val data = String(bytes, Charsets.ISO_8859_1).indexOf("Game.exe") + "Game.exe".length
        // Each of the first four bytes of the entry's data is raised by one.
        for (i in data until data + 4) bytes[i] = bytes[i].inc()
        damaged.writeBytes(bytes)
        val activity = launcherFragment().requireActivity() as MainActivity

        activity.onOptionsItemSelected(activity.toolbar.menu.findItem(R.id.actionbar_import)); idle()
        choose("broken.rga")
        // A file that is not a zip is refused at once with file_corrupted, with no wait.
        assertTrue(shownAnywhere(app.getString(R.string.file_corrupted)))

        activity.onOptionsItemSelected(activity.toolbar.menu.findItem(R.id.actionbar_import)); idle()
        choose("nocfg.rga")
        waitUntil("'cant_read_file'") { shownAnywhere(app.getString(R.string.cant_read_file)) }
        assertEquals(emptyMap<String, Any>(), storedGames())
        latestDialog().dismiss(); idle()

        activity.onOptionsItemSelected(activity.toolbar.menu.findItem(R.id.actionbar_import)); idle()
        choose("damaged.rga")
        dialogSaying(app.getString(R.string.cant_read_file))
        assertEquals(emptyMap<String, Any>(), storedGames())
    }

    private fun launcherFragment(): LauncherFragment {
        Paper.book().write("introFinished", true)
        val activity = launchBehindCheck().get()
        // The cast fails unless the current navigation fragment is a LauncherFragment.
        return activity.getCurrentNavigationFragment(activity.supportFragmentManager) as LauncherFragment
    }

    /**
     * Looks in every window root: the activity, dialogs and popups.
     */
    private fun shownAnywhere(text: String) = windowRoots().any { texts(it).contains(text) }
}
