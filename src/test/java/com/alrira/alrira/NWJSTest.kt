package com.alrira.alrira

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.webkit.WebResourceResponse
import com.alrira.alrira.activities.NWJSActivity
import com.alrira.alrira.adapters.GameListAdapter
import com.alrira.alrira.models.Game
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The intent a tap on the game's card starts: GameListAdapter.createIntent(context, item), as the adapter calls it. */
fun cardIntent(game: Game, settings: Map<String, Any> = emptyMap()): Intent {
    // This replaces any stored settings before the intent is built, so each launch sees exactly
    // the given map, which is empty by default.
    Paper.book().write("settings", settings.toMutableMap())
    // The method is looked up with its exact parameter types. A renamed method or a changed
    // signature fails here with NoSuchMethodException, and setting isAccessible lets the call
    // through even when the method isn't public.
    val create = GameListAdapter::class.java.getDeclaredMethod("createIntent", Context::class.java, Game::class.java)
    create.isAccessible = true
    // The receiver is a fresh adapter that holds only this game, and the application serves as the
    // context.
    return create.invoke(GameListAdapter(mutableListOf(game)), RuntimeEnvironment.getApplication(), game) as Intent
}

/** A small MV game: www/index.html, www/js/plugins.js with one plugin, an image. */
fun writeMvGame(folder: File): File {
    // mkdirs also creates the missing parents, which the writeText calls below need.
    File(folder, "www/js").mkdirs()
    File(folder, "www/img/pictures").mkdirs()
    // This is an empty file named like the default exec that launchNwjs passes.
    File(folder, "Game.exe").writeText("")
    File(folder, "www/index.html").writeText("<html><body><canvas id=\"c\"></canvas><script src='js/main.js'></script></body></html>\n")
    // The \$ is escaped so that the file holds a literal $plugins. The array has a single plugin,
    // "Own", which the interception test expects after every injected plugin.
    File(folder, "www/js/plugins.js").writeText("var \$plugins =\n[\n{\"name\":\"Own\",\"status\":true}\n];\n")
    // This is text rather than image data, because the tests only compare the served body with
    // this string.
    File(folder, "www/img/pictures/Title.png").writeText("title image")
    return folder
}

/** Starts the game's activity with its card's intent; the page loads once the path cache is built. */
fun launchNwjs(folder: File, type: String = "rpgmmv", exec: String = "Game.exe", settings: Map<String, Any> = emptyMap(),
                 id: String = "quest"): ActivityController<NWJSActivity> {
    val intent = cardIntent(Game("Quest", id, folder.path, exec, null, "1.0", type), settings)
    // setup() takes the activity through create, start and resume before the polling starts.
    val controller = Robolectric.buildActivity(NWJSActivity::class.java, intent).setup()
    val web = shadowOf(controller.get().webview)
    val deadline = System.currentTimeMillis() + 10_000
    // The loop polls for up to ten seconds and idles the main looper so that posted work runs. On
    // a timeout it returns anyway and leaves the failure to the caller's assertions, and the !!
    // throws if no URL has been loaded yet.
    while (web.lastLoadedUrl!!.endsWith("caching.html") && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(10) }
    return controller
}

/** What the WebView hands its client for a request the page makes. */
fun intercept(activity: NWJSActivity, url: String): WebResourceResponse? =
    shadowOf(activity.webview).webViewClient.shouldInterceptRequest(activity.webview, webRequest(url, pageRedirect = false))

/**
 * This throws when the client returns null, so it suits only URLs the client answers itself.
 */
fun interceptedBody(activity: NWJSActivity, url: String) = String(intercept(activity, url)!!.data.readBytes())

/**
 * Bundled assets supply the expected bodies for the injected scripts and the placeholder files.
 */
fun assetText(name: String) = String(RuntimeEnvironment.getApplication().assets.open(name).readBytes())

@RunWith(AlriRaTestRunner::class)
class NWJSTest {
    // The folder sits at the root of external storage, and the tests place a sibling "Other"
    // folder beside it to check that requests can't leave the game folder.
    private val game = File(Environment.getExternalStorageDirectory(), "Quest")
    private val page = "http://127.0.0.1:4263/www/index.html"

    @Test
    fun mvGameShowsTheCachingPageThenItsOwnPage() {
        writeMvGame(game)
        // Only create() runs, so the caching page can still be observed before the background
        // cache finishes.
        val controller = Robolectric.buildActivity(NWJSActivity::class.java,
            cardIntent(Game("Quest", "quest", game.path, "Game.exe", null, "1.0", "rpgmmv"))).create()
        val activity = controller.get()
        // The path cache runs in the background, so the page may already have replaced it.
        assertTrue(shadowOf(activity.webview).lastLoadedUrl in listOf("file:///android_asset/caching.html", page))
        // The bundled page is the WebView's own to load, not blanked as a file outside the game
        assertNull(intercept(activity, "file:///android_asset/caching.html"))

        val deadline = System.currentTimeMillis() + 10_000
        // This is the same ten-second poll as launchNwjs, written inline because this test built
        // the activity itself.
        while (shadowOf(activity.webview).lastLoadedUrl != page && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(10) }
        assertEquals(page, shadowOf(activity.webview).lastLoadedUrl)
        // The cache stores full file paths as its values, and the case-changed and
        // extension-changed request in the next test resolves through this entry.
        assertTrue(activity.pathMap.containsValue(File(game, "www/img/pictures/Title.png").path))
        // The served page keeps its markup and gains a deferred NWJS.js script tag just before
        // </body>.
        assertTrue(interceptedBody(activity, page).contains(
            "<canvas id=\"c\"></canvas><script src='js/main.js'></script>\n<script type='text/javascript' src='http://127.0.0.1:4263/NWJS.js' defer></script>\n</body></html>"))
        assertEquals(assetText("NWJS.js"), interceptedBody(activity, "http://127.0.0.1:4263/NWJS.js"))
    }

    @Test
    fun interceptedRequestsAreAnsweredFromTheGameFolder() {
        File(Environment.getExternalStorageDirectory(), "Other").mkdirs()
        // This file lies outside the game folder, and both escape requests below must get an empty
        // body instead of its contents.
        File(Environment.getExternalStorageDirectory(), "Other/secret.txt").writeText("secret")
        // With copyText on, CopyText joins the injected plugins.
        val activity = launchNwjs(writeMvGame(game), settings = mapOf("copyText" to true)).get()
        val www = "http://127.0.0.1:4263/www"

        val plugins = interceptedBody(activity, "$www/js/plugins.js")
        // indexOf gives -1 for a missing entry, so checking that every index is above 0 catches
        // absent plugins. The sorted comparison checks their order, for example [20, 60, 110, 150]
        // passes while [60, 20, …] fails.
        val order = listOf("JoiMV", "Cheat_Menu", "CopyText", "Own").map { plugins.indexOf("{\"name\":\"$it\",\"status\":true") }
        assertTrue(plugins, order.all { it > 0 } && order == order.sorted())
        // Each injected plugin file is served from the assets, even though the game folder has no
        // js/plugins directory.
        for (script in listOf("JoiMV.js", "Cheat_Menu.js", "Cheat_Menu.css", "CopyText.js")) {
            assertEquals(assetText(script), interceptedBody(activity, "$www/js/plugins/$script"))
        }
        // Through the path cache: another case and another extension
        assertEquals("title image", interceptedBody(activity, "$www/IMG/Pictures/TITLE.rpgmvp"))
        // A missing file is answered with a blank asset chosen by its extension, .png here and
        // .ogg below.
        assertEquals(assetText("null.png"), interceptedBody(activity, "$www/img/faces/Missing.png"))
        assertEquals(assetText("null.ogg"), interceptedBody(activity, "$www/audio/se/Missing.ogg"))
        // A request that climbs above the root with .. and a file: URL outside the game folder
        // both get an empty body.
        assertEquals("", interceptedBody(activity, "http://127.0.0.1:4263/../Other/secret.txt"))
        assertEquals("", interceptedBody(activity, "file://${game.parent}/Other/secret.txt"))

        // Without local saves the page is served as it is and plugins.js only gains Cheat_Menu
        Paper.book().write("settings", mutableMapOf<String, Any>("uselocalsaves" to false))
        // The page is served exactly as it was written, with no script tag added.
        assertEquals(File(game, "www/index.html").readText(), interceptedBody(activity, page))
        val plain = interceptedBody(activity, "$www/js/plugins.js")
        assertTrue(plain.contains("Cheat_Menu") && !plain.contains("JoiMV"))
    }

    @Test
    fun serverModeServesTheSameFilesOnPort4263() {
        val controller = launchNwjs(writeMvGame(game), settings = mapOf("useServer" to true))
        try {
            assertEquals(page, shadowOf(controller.get().webview).lastLoadedUrl)
            // Only this device can reach it
            assertEquals("127.0.0.1", controller.get().nanoHTTP!!.hostname)
            // In server mode the client intercepts nothing, and the page comes from the HTTP
            // server instead.
            assertNull(intercept(controller.get(), page))
            assertTrue(get(page).contains("src='http://127.0.0.1:4263/NWJS.js' defer></script>\n</body>"))
            assertTrue(get("http://127.0.0.1:4263/www/js/plugins.js").contains("{\"name\":\"JoiMV\""))
            assertEquals(assetText("NWJS.js"), get("http://127.0.0.1:4263/NWJS.js"))
        } finally {
            // Destroying the activity stops the server, and the get() below proves that the port
            // is closed.
            controller.pause().stop().destroy()
        }
        // A refused connection surfaces as a ConnectException, which is a subclass of IOException.
        assertThrows(IOException::class.java) { get(page) }

        // An entry page in a subfolder is loaded from there
        File(game, "pages").mkdirs()
        File(game, "pages/start.html").writeText("<html><body>start</body></html>\n")
        // For the html type, exec is the entry page relative to the game folder, and the loaded
        // URL mirrors that path.
        val html = launchNwjs(game, type = "html", exec = "pages/start.html", settings = mapOf("useServer" to true))
        try {
            assertEquals("http://127.0.0.1:4263/pages/start.html", shadowOf(html.get().webview).lastLoadedUrl)
        } finally {
            html.pause().stop().destroy()
        }
    }

    @Test
    fun htmlGameInDebugWritesTheLogFile() {
        game.mkdirs()
        File(game, "start.html").writeText("<html><body></body></html>\n")
        // Debug mode must replace this earlier content rather than append to it.
        File(game, "log.txt").writeText("old run\n")
        val activity = launchNwjs(game, type = "html", exec = "start.html", settings = mapOf("debug" to true)).get()
        assertEquals("http://127.0.0.1:4263/start.html", shadowOf(activity.webview).lastLoadedUrl)
        // The body is ignored, because the request is made only so that the missing file gets
        // logged.
        interceptedBody(activity, "http://127.0.0.1:4263/data/Missing.json")
        val log = File(game, "log.txt").readText()
        assertFalse(log.contains("old run"))
        assertTrue(log, log.contains("Brand = ") && log.contains("Missing file : ${game.path}/data/Missing.json"))
    }

    // This makes a plain GET with five-second timeouts. Reading inputStream throws an IOException
    // on a refused connection or an error status.
    private fun get(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        return connection.inputStream.use { String(it.readBytes()) }
    }
}
