/*
 * Robolectric tests that tap a game card in the launcher and check what it starts. Each test
 * stores Game records through launcherWith, clicks a card found by its title, lets posted work run
 * with idle, and then reads the intent that Robolectric recorded: the target class, its extras and
 * its flags. The launch counter "adCount" in Paper's book has to reach 1. The third test registers
 * one plugin activity with the shadow package manager and expects the other types to show an error
 * dialog and start nothing.
 */
package com.alrira.alrira

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.alrira.activities.NWJSActivity
import com.alrira.alrira.activities.TyranoActivity
import com.alrira.alrira.models.Game
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A tap on a card of the launcher launches the game. */
@RunWith(AlriRaTestRunner::class)
class GameLaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    // Paper keeps its book in a static map that outlives each test's app: each test starts and
    // ends with it empty.
    @Before @After
    fun emptyBook() = Paper.book().destroy()

    /**
     * Passes [title] as both of the first two arguments; the folder is two levels above
     * index.html, e.g. .../Games/Quest, and the icon is empty.
     */
    private fun game(title: String, type: String) =
        Game(title, title, storageFile("Games/$title/www/index.html").parentFile!!.parent, "www/index.html", "", "1.0", type)

    @Test
    fun tapOnAnMvCardStartsNwjsWithTheGameAndCountsTheLaunch() {
        val quest = game("Quest", "rpgmmv")
        val activity = launcherWith(quest)

        gameCard(activity, "Quest").performClick(); idle()
        // nextStartedActivity hands back and consumes the oldest recorded intent, or null when
        // nothing was started.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NWJSActivity::class.java.name, started.component!!.className)
        assertEquals(listOf(quest.folder, "www/index.html", "Quest", "rpgmmv"),
            listOf("gameFolder", "execFile", "id", "type").map { started.getStringExtra(it) })
        // The count is polled rather than asserted at once, so it may be written after the click's
        // own work; 1 means exactly one launch counted from an empty book.
        waitUntil("the launch counted") { Paper.book().read("adCount", 0) == 1 }
    }

    @Test
    fun eachTypeGetsItsRuntimeWithTheExtrasOfTheStoredSettings() {
        Paper.book().write("language", "de")
        Paper.book().write("settings", mutableMapOf<String, Any>("debug" to true, "aKeyCode" to KeyEvent.KEYCODE_Q,
            "btnOpacity" to 40, "windowSize" to "800x600", "inorifix" to false, "webgl" to false, "useServer" to true))
        val activity = launcherWith(game("Novel", "tyrano"))

        gameCard(activity, "Novel").performClick(); idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TyranoActivity::class.java.name, intent.component!!.className)
        // forcedDim carries the stored windowSize; fontScale, and below bKeyCode and btnScale,
        // have no stored key here, so they are the values used when the settings lack them.
        assertEquals(listOf("de", "800x600", "0.7"), listOf("language", "forcedDim", "fontScale").map { intent.getStringExtra(it) })
        assertEquals(listOf(KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_B, 40, 100),
            listOf("aKeyCode", "bKeyCode", "btnOpacity", "btnScale").map { intent.getIntExtra(it, -1) })
        for ((name, value) in listOf("debug" to true, "inori" to false, "webgl" to false, "useServer" to true, "pathCache" to true))
            // Each boolean is read with the opposite fallback, so a missing extra fails instead of
            // passing by default; inori mirrors the stored inorifix.
            assertEquals(name, value, intent.getBooleanExtra(name, !value))
        assertEquals(intent.getStringExtra("gameFolder"), intent.getStringExtra("rgaPath"))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        waitUntil("the launch counted") { Paper.book().read("adCount", 0) == 1 }
    }

    @Test
    fun aTypeWithoutItsPluginShowsPluginNeededAndAnInstalledPluginIsStarted() {
        // With activity checks on, starting an intent that resolves to no activity throws, so only
        // the registered Ren'Py plugin below can be started.
        shadowOf(app).checkActivities(true)
        val renpy = ComponentName("com.alrira.alrira.renpy", "com.alrira.alrira.renpy.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(renpy)
        // An implicit intent resolves only through a filter with CATEGORY_DEFAULT; the action is
        // the plugin's class name.
        shadowOf(app.packageManager).addIntentFilterForActivity(renpy,
            IntentFilter("com.alrira.alrira.renpy.MainActivity").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // With crosswalk on, the MV game needs the Crosswalk plugin instead of starting
        // NWJSActivity as in the first test.
        Paper.book().write("settings", mutableMapOf<String, Any>("crosswalk" to true))
        val activity = launcherWith(game("Saga", "rpgmxp"), game("Quest", "rpgmmv"), game("Flash", "swf"), game("Tale", "renpy"))

        for ((title, message) in listOf("Saga" to app.getString(R.string.plugin_needed, "RPG Maker Plugin"),
                "Quest" to app.getString(R.string.plugin_needed, "Crosswalk Plugin"),
                "Flash" to app.getString(R.string.joiaddgameview_gametype_not_supported))) {
            gameCard(activity, title).performClick(); idle()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertTrue(texts(dialog.view).containsAll(listOf(app.getString(R.string.error), message, app.getString(R.string.download))))
            // The dialog is dismissed before the next card, so getLatestDialog then returns the
            // new one; assertNull proves nothing was launched.
            dialog.dismiss(); idle()
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        gameCard(activity, "Tale").performClick(); idle()
        assertEquals("com.alrira.alrira.renpy.MainActivity", shadowOf(activity).nextStartedActivity.action)
    }
}
