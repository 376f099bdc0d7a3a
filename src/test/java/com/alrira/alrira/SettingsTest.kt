/*
 * Drives the settings screen through MainActivity and checks the expected behaviour. Defaults are
 * written on the first visit, each switch and spinner is saved and shown again, and stored maps
 * missing keys fall back to their defaults. The language, default-folder and theme choices are
 * stored in the Paper book. LauncherUi supplies the shared steps: launching past the check,
 * picking menu items, polling with a deadline and clicking dialog rows after forcing a layout. A
 * choice that needs a restart finishes the activity and starts MainActivity again, and the tests
 * relaunch it with that recorded intent. SettingsKeyNamesShadow supplies KeyEvent's names so that
 * the key spinners show letters.
 */
package com.alrira.alrira

import android.content.Intent
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.fragments.LauncherFragment
import com.alrira.alrira.fragments.SettingsFragment
import com.alrira.alrira.utilities.LauncherUtils
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jaredrummler.materialspinner.MaterialSpinner
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyEvent
import java.io.File

/**
 * Robolectric leaves KeyEvent's native name table out, so keyCodeToString gives numbers there;
 * a device gives the names, which this reads from KeyEvent's own constants.
 */
@Implements(KeyEvent::class)
class SettingsKeyNamesShadow : ShadowKeyEvent() {
    /**
     * The method scans KeyEvent's public fields for a KEYCODE_ constant with the given value and
     * strips the prefix, so KEYCODE_Q gives "Q". A code without a constant gives null, and when
     * two constants share a value, whichever comes first in reflection order wins.
     */
    companion object {
        /**
         * The replaced KeyEvent method is static, so the shadow has to expose a static JVM method
         * as well.
         */
        @JvmStatic
        @Implementation
        fun nativeKeyCodeToString(keyCode: Int): String? = KeyEvent::class.java.fields
            .firstOrNull { it.name.startsWith("KEYCODE_") && it.getInt(null) == keyCode }?.name?.removePrefix("KEYCODE_")
    }
}

/** Launcher, dialog and chooser steps shared by the settings, about, help and backup tests. */
object LauncherUi {
    /** MainActivity past the protection check, with the launcher shown (no update dialog). */
    fun launcher(intent: Intent? = null): MainActivity {
        Paper.book().write("introFinished", true)
        Paper.book().write("version", 10180)
        return launchBehindCheck(intent).get()
    }

    fun menu(activity: MainActivity, id: Int) {
        // The handler is called directly with the toolbar's own item, and idle() then lets the
        // fragment change or the dialog settle.
        activity.onOptionsItemSelected(activity.toolbar.menu.findItem(id))
        idle()
    }

    /** Polls, idling the main looper, until the condition holds (background work, listings). */
    fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // The wait fails with the given description once twenty seconds have passed without
            // the condition holding.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            idle()
            // The short sleep gives background threads time between the passes of the main looper.
            Thread.sleep(10)
        }
    }

    /** Clicks the row of a dialog's list (plain list or file chooser) that shows the text. */
    fun clickRow(list: RecyclerView, text: String) {
        await("row $text") {
            // A RecyclerView in a test gets no real layout pass. Measuring it and laying it out in
            // 1000×5000 makes it bind its rows, and a row placed beyond that height never
            // attaches, so the wait times out.
            list.measure(0, 0); list.layout(0, 0, 1000, 5000)
            rowWith(list, text) != null
        }
        rowWith(list, text)!!.performClick()
        idle()
    }

    /**
     * Only attached children are searched, not the whole adapter, and a row matches when
     * texts(row) contains the exact text.
     */
    private fun rowWith(list: RecyclerView, text: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { row -> texts(row).contains(text) }

    fun chooserList(dialog: MaterialDialog): RecyclerView = dialog.getCustomView().findViewById(R.id.list)

    fun positive(dialog: MaterialDialog) {
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }
}

@RunWith(AlriRaTestRunner::class)
@Config(shadows = [SettingsKeyNamesShadow::class])
class SettingsTest {

    private fun openSettings(intent: Intent? = null): MainActivity {
        val activity = LauncherUi.launcher(intent)
        LauncherUi.menu(activity, R.id.actionbar_settings)
        return activity
    }

    private fun settings(): Map<String, Any> = Paper.book().read("settings")

    /** The restart a settings change asks for: this activity finishes and MainActivity starts again. */
    private fun restarted(activity: MainActivity): Intent {
        // idle() lets the posted restart run before the finishing state is checked.
        idle()
        assertTrue(activity.isFinishing)
        // Robolectric removes this intent from its queue, so each restart can be read only once.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return next
    }

    /** The settings switches and spinners, in screen order. */
    private fun controls(activity: MainActivity): List<View> {
        // The walk is depth-first, so the list follows layout order. The follow-system switch is
        // left out because clicking it restarts the activity, as the theme test shows.
        fun walk(view: View): List<View> = when {
            view is MaterialSpinner -> listOf(view)
            view is SwitchMaterial -> if (view.id == R.id.followSystemThemeSwitch) emptyList() else listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The walk starts at the current fragment's root, so the toolbar and any other screen stay
        // out of the list.
        return walk(activity.getCurrentNavigationFragment(activity.supportFragmentManager)!!.requireView())
    }

    /**
     * A spinner contributes its shown item string and a switch contributes its Boolean, so two
     * visits can be compared with plain equality.
     */
    private fun states(activity: MainActivity): List<Any> = controls(activity).map {
        if (it is MaterialSpinner) it.getItems<String>()[it.selectedIndex] else (it as SwitchMaterial).isChecked
    }

    @Test
    fun settingsFromTheMenu() {
        val activity = openSettings()
        assertEquals(activity.getString(R.string.settings), activity.title)
        assertTrue(activity.getCurrentNavigationFragment(activity.supportFragmentManager) is SettingsFragment)
        val sections = listOf(R.id.appSetsLay, R.id.renpySetLay, R.id.gameSetLay, R.id.rpgmSetLay, R.id.pokeSetLay, R.id.gamepadSetLay)
        val titles = listOf(R.id.appSetsTitle, R.id.renpySetsTitle, R.id.gameSetsTitle, R.id.rpgmSetsTitle, R.id.pokeSetsTitle, R.id.gamepadSetsTitle)
        // Each section starts collapsed and expands when its title is clicked, with the two lists
        // paired by position.
        for ((lay, title) in sections.zip(titles)) {
            assertEquals(View.GONE, activity.findViewById<LinearLayout>(lay).visibility)
            activity.findViewById<View>(title).performClick()
            assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(lay).visibility)
        }
        // A second click on a title collapses its section again.
        activity.findViewById<View>(R.id.appSetsTitle).performClick()
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.appSetsLay).visibility)

        // the first visit wrote the defaults
        val defaults = settings()
        assertEquals(KeyEvent.KEYCODE_X, defaults["xKeyCode"])
        assertEquals(100, defaults["btnOpacity"])
        assertEquals("640x480", defaults["windowSize"])
        assertEquals(true, defaults["uselocalsaves"])
        assertEquals(false, defaults["debug"])
        // The key is passed as the message, so a failure names the key.
        for (key in listOf("smoothScaling", "vsync", "pathCache")) assertEquals(key, true, defaults[key])

        // Twice: change every switch (but follow-system, which restarts) and every spinner, save,
        // go Up, and see the next visit show the saved state (each switch is seen in both states).
        for (round in 1..2) {
            // Each spinner steps to its next item and wraps with the modulo, so index 2 of 3
            // becomes 0, while each switch flips.
            for (control in controls(activity)) when (control) {
                is MaterialSpinner -> control.selectedIndex = (control.selectedIndex + 1) % control.getItems<String>().size
                is SwitchMaterial -> control.performClick()
            }
            val shown = states(activity)
            activity.findViewById<View>(R.id.saveBtn).performClick()
            idle()
            // The snackbar's text view is found by Material's id in the decor view.
            val snack = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            assertEquals(activity.getString(R.string.settings_saved), snack.text.toString())
            val saved = settings()
            // Saving writes exactly the same set of keys that the defaults wrote.
            assertEquals(defaults.keys, saved.keys)
            // debug starts false and flips every round, so it is true after round 1 and false
            // after round 2.
            assertEquals(round == 1, saved["debug"])
            // The key spinner's next item is the next key code, so the value is the X code plus
            // one per round.
            assertEquals(KeyEvent.KEYCODE_X + round, saved["xKeyCode"])
            // Opacity starts at 100 and wraps to the first item, giving 10 and then 20, while
            // scale steps from 100 to 110 and then 120.
            assertEquals(10 * round, saved["btnOpacity"])
            assertEquals(100 + 10 * round, saved["btnScale"])

            // Up: the toolbar's navigation button
            val up = (0 until activity.toolbar.childCount).map { activity.toolbar.getChildAt(it) }.first { it is ImageButton }
            up.performClick()
            idle()
            assertTrue(activity.getCurrentNavigationFragment(activity.supportFragmentManager) is LauncherFragment)
            val menu = activity.toolbar.menu
            assertTrue((0 until menu.size()).all { menu.getItem(it).isVisible })
            assertEquals(activity.getString(R.string.appName), activity.title)

            LauncherUi.menu(activity, R.id.actionbar_settings)
            // The reopened screen reads the stored settings, so it must match what was shown just
            // before the save.
            assertEquals(shown, states(activity))
        }
    }

    @Test
    fun storedMapWithMissingKeysFallsBackToTheDefaults() {
        // The stored map holds only four keys, so every other control has to fall back to its
        // default.
        Paper.book().write("settings", linkedMapOf<String, Any>("defFolder" to "/games", "windowSize" to "800x600",
            "xKeyCode" to KeyEvent.KEYCODE_Q, "btnOpacity" to 50))
        val activity = openSettings()
        fun spinner(id: Int) = activity.findViewById<MaterialSpinner>(id).let { it.getItems<String>()[it.selectedIndex] }
        assertEquals("800x600", spinner(R.id.windowSizeSpinner))
        assertEquals("Q", spinner(R.id.xKeyCodeSpinner))
        assertEquals("50", spinner(R.id.btnOpSpinner))
        // missing: the field defaults, the button's own letter, 100
        assertEquals("0", spinner(R.id.speedUpSpinner))
        assertEquals("0.75", spinner(R.id.fontScaleSpinner))
        assertEquals("Y", spinner(R.id.yKeyCodeSpinner))
        assertEquals("100", spinner(R.id.btnScaleSpinner))

        // a save keeps the stored folder and adds every control
        activity.findViewById<View>(R.id.saveBtn).performClick()
        assertEquals("/games", settings()["defFolder"])
        assertEquals(KeyEvent.KEYCODE_Y, settings()["yKeyCode"])
        assertEquals(100, settings()["btnScale"])
        // Some values are stored as strings, like speedUp here, and others as Ints, like btnScale.
        assertEquals("0", settings()["speedUp"])
    }

    @Test
    fun languageChooserStoresTheCodeAndRestarts() {
        val activity = openSettings()
        activity.findViewById<View>(R.id.languageButton).performClick()
        idle()
        // The list is a plain MaterialDialog list, and the row is picked by the language's display
        // name.
        LauncherUi.clickRow(latestDialog().getRecyclerView(), activity.getString(R.string.german))
        assertEquals("de", Paper.book().read<String>("language"))
        // Relaunching with the restart intent shows that the stored code is applied to the new
        // activity's configuration.
        val again = LauncherUi.launcher(restarted(activity))
        assertEquals("de", again.resources.configuration.locales[0].language)
    }

    @Test
    fun defaultFolderChooserStoresItsFolder() {
        // This runs before the chooser opens, because the chooser lists folders on external
        // storage.
        grantStorage()
        val games = File(Environment.getExternalStorageDirectory(), "Games").apply { mkdirs() }
        val activity = openSettings()
        activity.findViewById<View>(R.id.defFolderButton).performClick()
        idle()
        val chooser = latestDialog()
        // The Games row is picked, the choice is confirmed, and then the settings are saved before
        // the folder is read back.
        LauncherUi.clickRow(LauncherUi.chooserList(chooser), "Games")
        LauncherUi.positive(chooser)
        activity.findViewById<View>(R.id.saveBtn).performClick()
        assertEquals(games.absolutePath, LauncherUtils.getDefaultFolder())
    }

    @Test
    fun themeChoicesStoreThePairAndRestart() {
        val res = RuntimeEnvironment.getApplication().resources
        val amoled = res.getColor(R.color.colorBackgroundAmoled)
        val grey = res.getColor(R.color.colorGrey)
        val mint = res.getColor(R.color.colorMint)
        // The helper opens the color dialog, lays out its grid so that view holders exist, clicks
        // the preset at the given index and confirms.
        fun pick(activity: MainActivity, button: Int, index: Int) {
            activity.findViewById<View>(button).performClick()
            idle()
            val dialog = latestDialog()
            val grid = dialog.getCustomView().findViewById<RecyclerView>(R.id.colorPresetGrid)
            grid.measure(0, 0); grid.layout(0, 0, 1000, 1000)
            // The !! fails if the preset at that index wasn't laid out within 1000×1000.
            grid.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
            LauncherUi.positive(dialog)
        }

        // following the system theme is on at first; turning it off stores the flag and restarts
        var activity = openSettings()
        val follow = activity.findViewById<SwitchMaterial>(R.id.followSystemThemeSwitch)
        assertTrue(follow.isChecked)
        // Clicking stores the flag straight away and asks for a restart without a save.
        follow.performClick()
        assertEquals(false, Paper.book().read<Boolean>("followsystemtheme"))
        activity = openSettings(restarted(activity))
        assertTrue(!activity.findViewById<SwitchMaterial>(R.id.followSystemThemeSwitch).isChecked)

        // background: light, dark, darkest
        pick(activity, R.id.backgroundButton, 2)
        // The pair is (background, accent), so the darkest background is combined with the default
        // grey accent.
        assertEquals(Pair(amoled, grey), Paper.book().read<Pair<Int, Int>>("theme"))
        activity = openSettings(restarted(activity))
        assertEquals(amoled, LauncherUtils.getColorFromTheme(activity, R.attr.backgroundColor))

        // accent: grey, mint, ...
        pick(activity, R.id.accentButton, 1)
        // The accent changes to mint while the darkest background stays in place.
        assertEquals(Pair(amoled, mint), Paper.book().read<Pair<Int, Int>>("theme"))
        // Launching the launcher alone is enough here, because both theme attributes are read from
        // the relaunched activity.
        activity = LauncherUi.launcher(restarted(activity))
        assertEquals(mint, LauncherUtils.getColorFromTheme(activity, R.attr.primaryColor))
        assertEquals(amoled, LauncherUtils.getColorFromTheme(activity, R.attr.backgroundColor))
    }
}
