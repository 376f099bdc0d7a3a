/*
 * Exercises the NWJSApi object a game page gets as its JavaScript interface. bridge launches an MV
 * game written into a folder and takes the interface registered as "NWJSApi" on the activity's
 * webview. The tests call its file, save and clipboard methods directly. File results are checked
 * on disk, both for a game under external storage and for one in the app's private files, whose
 * writes go under the external files directory.
 */
package com.alrira.alrira

import android.content.ClipboardManager
import android.content.Context
import android.os.Environment
import com.alrira.alrira.utilities.NWJSApi
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AlriRaTestRunner::class)
class NWJSApiTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The NWJSApi object the game's page gets, for an MV game in folder. */
    private fun bridge(folder: File): NWJSApi =
        shadowOf(launchNwjs(writeMvGame(folder)).get().webview).getJavascriptInterface("NWJSApi") as NWJSApi

    @Test
    fun fsCallsOfThePageWorkInTheGameFolder() {
        val game = File(Environment.getExternalStorageDirectory(), "Quest")
        val api = bridge(game)
        // NWJS.js hands absolute paths built on execDir (process.cwd(), mainModule)
        val dir = api.execDir()
        // execDir is the game's www folder, and every path below is built on it.
        assertEquals(File(game, "www").path, dir)
        api.mkdirSync("$dir/data/extra")
        api.writeFileSync("$dir/data/extra/a.json", "{\"a\":1}")
        assertEquals("{\"a\":1}", File(game, "www/data/extra/a.json").readText())
        assertTrue(api.existsSync("$dir/data/extra/a.json") && api.isFile("$dir/data/extra/a.json") && api.isDir("$dir/data/extra"))
        assertEquals("{\"a\":1}", api.readFileSync("$dir/data/extra/a.json"))
        assertEquals("[\"a.json\"]", JSONArray(api.readdirSync("$dir/data/extra")).toString())
        api.unlinkSync("$dir/data/extra/a.json")
        assertFalse(api.existsSync("$dir/data/extra/a.json"))
        // "." and ".." are resolved: "$dir/img/../js/." becomes "$dir/js".
        assertEquals("$dir/js", api.normalizePath("$dir/img/../js/."))
        // Another game's file is not read
        val other = File(game.parentFile, "Other/www/data/a.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        // A file in a sibling game's folder reads as "", not as its content "{}".
        assertEquals("", api.readFileSync(other.path))

        api.setClipboard("Hello")
        assertEquals("Hello", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("Hello", api.getClipboard())
    }

    @Test
    fun savesOfJoiMVGoToTheSaveFolder() {
        val game = File(Environment.getExternalStorageDirectory(), "Quest")
        val api = bridge(game)
        api.saveFile("file1.rpgsave", "N4Ig")
        assertEquals("N4Ig", File(game, "www/save/file1.rpgsave").readText())
        // Save names are relative to www/save, not to execDir.
        assertTrue(api.isFileExists("file1.rpgsave"))
        assertEquals("N4Ig", api.getFile("file1.rpgsave"))
        api.removeFile("file1.rpgsave")
        assertFalse(api.isFileExists("file1.rpgsave"))
        // A save that does not exist reads as "".
        assertEquals("", api.getFile("file1.rpgsave"))
        // A name cannot climb out of the save folder
        api.saveFile("../../global.rpgsave", "x")
        // "../../global.rpgsave" lands as www/save/global.rpgsave.
        assertTrue(File(game, "www/save/global.rpgsave").exists())
    }

    @Test
    fun gameOutsideExternalStorageKeepsItsFilesUnderExternalFiles() {
        val game = File(app.filesDir, "Quest")
        val api = bridge(game)
        // For a game named "Quest" the folder is "quest", under the external files directory.
        val own = File(app.getExternalFilesDir(null), "quest")
        api.saveFile("file1.rpgsave", "N4Ig")
        assertEquals("N4Ig", File(own, "save/file1.rpgsave").readText())
        // Writes under execDir land in that folder's data directory, and reads come back from it.
        api.writeFileSync("${api.execDir()}/data/b.json", "{}")
        assertEquals("{}", File(own, "data/b.json").readText())
        assertEquals("{}", api.readFileSync("${api.execDir()}/data/b.json"))
        // Nothing is created in the game's own folder.
        assertFalse(File(game, "www/save").exists())
    }
}
