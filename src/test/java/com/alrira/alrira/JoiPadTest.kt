/*
 * Robolectric tests of the on-screen pad laid over an NW.js game: its buttons and d-pad, the
 * keyboard swap, rotation, closing, settings, copied-text translation and gamepad input. launch
 * starts NWJSActivity through launchNwjs, gives it window focus and wraps the window callback, so
 * every key event that passes through the window is written into keys before it goes on. The tests
 * act on views or dispatch events and compare keys with tapped(...). Pad values are stored in
 * Paper under the game id and carry over between launches within a test, so those of "quest" and
 * "other" are deleted before each test.
 */
package com.alrira.alrira

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.activities.NWJSActivity
import com.alrira.alrira.utilities.NWJSApi
import com.jaredrummler.materialspinner.MaterialSpinner
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInputDevice
import java.io.File

/**
 * JUnit makes a fresh instance for each test, so keys starts empty and the launches of one test
 * share one game folder.
 */
@RunWith(AlriRaTestRunner::class)
class JoiPadTest {
    private val game = writeMvGame(File(Environment.getExternalStorageDirectory(), "Quest"))
    private val keys = mutableListOf<String>()

    // Paper keeps its book, and so the pad's stored values, from one test to the next
    @Before
    fun forgetStoredPads() = listOf("quest", "other").forEach { Paper.book().delete(it) }

    /** The game with its pad; the key events the pad sends through the activity land in keys. */
    private fun launch(settings: Map<String, Any> = emptyMap(), id: String = "quest"): NWJSActivity {
        val controller = launchNwjs(game, settings = settings, id = id)
        // Delivers window focus as a shown activity would receive it.
        controller.windowFocusChanged(true)
        val activity = controller.get()
        val original = activity.window.callback
        // Delegation with by forwards every other callback unchanged; only dispatchKeyEvent is
        // wrapped.
        activity.window.callback = object : Window.Callback by original {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // Recorded before being passed on, so a key is logged even if the activity
                // consumes it.
                keys.add((if (event.action == KeyEvent.ACTION_DOWN) "down " else "up ") + event.keyCode)
                return original.dispatchKeyEvent(event)
            }
        }
        return activity
    }

    /**
     * The default point (1, 1) lies inside the view; idle after each event runs whatever the pad
     * posts.
     */
    private fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    private fun press(view: View) { touch(view, MotionEvent.ACTION_DOWN); touch(view, MotionEvent.ACTION_UP) }

    /**
     * Each code becomes a down and an up, e.g. tapped(45, 30) gives down 45, up 45, down 30, up
     * 30.
     */
    private fun tapped(vararg codes: Int) = codes.flatMap { listOf("down $it", "up $it") }

    @Test
    fun padIsLaidOverTheGameAndItsButtonsSendKeys() {
        val activity = launch(mapOf("xKeyCode" to KeyEvent.KEYCODE_SPACE))
        assertSame(activity.findViewById(R.id.nwjsLay), activity.findViewById<View>(R.id.joiLay).parent)
        // X is mapped to space by the launch settings, while the other buttons send the key of
        // their own letter.
        for (id in listOf(R.id.xBtn, R.id.yBtn, R.id.zBtn, R.id.aBtn, R.id.bBtn, R.id.cBtn, R.id.enterBtn, R.id.escapeBtn)) {
            press(activity.findViewById(id))
        }
        // The d-pad: pressed on its left, slid to its top, lifted
        activity.findViewById<View>(R.id.bottomShowButton).performClick()
        val dpad = activity.findViewById<View>(R.id.joiArrowLay)
        touch(dpad, MotionEvent.ACTION_DOWN, 0f, dpad.height / 2f)
        // Sliding from left to top gives up for LEFT before down for UP, as the expected list
        // shows.
        touch(dpad, MotionEvent.ACTION_MOVE, dpad.width / 2f, 0f)
        touch(dpad, MotionEvent.ACTION_UP, dpad.width / 2f, 0f)
        assertEquals(tapped(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_A,
            KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ESCAPE,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP), keys)
    }

    @Test
    fun keyboardButtonSwapsTheKeyboardWithTheButtons() {
        val activity = launch()
        val keyboard = activity.findViewById<ViewGroup>(R.id.keyboardLay)
        activity.findViewById<View>(R.id.keyboardBtn).performClick()
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE),
            listOf(keyboard, activity.findViewById(R.id.actionLay), activity.findViewById<View>(R.id.joiArrowLay)).map { it.visibility })
        // The first key of the first row sends KEYCODE_1.
        press((keyboard.getChildAt(0) as ViewGroup).getChildAt(0))
        assertEquals(tapped(KeyEvent.KEYCODE_1), keys)
        activity.findViewById<View>(R.id.keyboardBtn).performClick()
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(keyboard, activity.findViewById(R.id.actionLay), activity.findViewById<View>(R.id.joiArrowLay)).map { it.visibility })
    }

    @Test
    fun rotateFlipsTheOrientationAndKeepsItForTheGame() {
        val activity = launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        activity.findViewById<View>(R.id.rotateBtn).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        // A new launch of the same id keeps the portrait orientation, while another id starts in
        // landscape, so orientation is stored for each game.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, launch().requestedOrientation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch(id = "other").requestedOrientation)
    }

    @Test
    fun closeAsksBeforeClosingTheGame() {
        val activity = launch()
        val answer = { button: Int ->
            activity.findViewById<View>(R.id.closeBtn).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(activity.getString(R.string.close_game_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(button).performClick()
            idle()
        }
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        // Only the positive answer finishes the activity and destroys its webview.
        assertTrue(shadowOf(activity.webview).wasDestroyCalled())
    }

    @Test
    fun settingsDialogAppliesAndStoresKeysOpacityAndScale() {
        val activity = launch()
        // Rotating first lets the next launch show that the orientation was stored too.
        activity.findViewById<View>(R.id.rotateBtn).performClick()
        activity.findViewById<View>(R.id.settingsBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Selects by the index of the item's text; an item that is not in the list gives index -1.
        val choose = { spinner: Int, item: String ->
            dialog.getCustomView().findViewById<MaterialSpinner>(spinner).let { it.selectedIndex = it.getItems<String>().indexOf(item) }
        }
        choose(R.id.joipadXSpinner, "Q")
        choose(R.id.joipadOpacitySpinner, "50")
        choose(R.id.joipadScaleSpinner, "150")
        val actionLay = activity.findViewById<View>(R.id.actionLay)
        // Read before saving so that the scaled width can be compared with it.
        val width = actionLay.layoutParams.width
        dialog.getCustomView().findViewById<View>(R.id.joipadSaveBtn).performClick()
        idle()

        assertFalse(dialog.isShowing)
        // Scale 150 gives width * 3 / 2, e.g. 200 becomes 300.
        assertEquals(width * 3 / 2, actionLay.layoutParams.width)
        // Opacity 50 percent of 255 is 127.5, truncated to 127.
        assertEquals(127, activity.findViewById<View>(R.id.xBtn).background.alpha)
        val stored = Paper.book().read<Map<String, Int>>("quest")
        assertEquals(listOf(KeyEvent.KEYCODE_Q, 50, 150), listOf(stored["xKeyCode"], stored["opacity"], stored["scale"]))
        // Pressed before the relaunch so that both launches add a Q to keys.
        press(activity.findViewById(R.id.xBtn))
        // The game's next start keeps the key and the rotation
        val next = launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, next.requestedOrientation)
        press(next.findViewById(R.id.xBtn))
        assertEquals(tapped(KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_Q), keys)
    }

    @Test
    fun translateButtonHandsTheCopiedTextToATranslator() {
        val activity = launch(mapOf("copyText" to true))
        val translate = activity.findViewById<View>(R.id.translateBtn)
        assertEquals(View.VISIBLE, translate.visibility)
        // Nothing copied yet: nothing to translate
        translate.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        // What CopyText.js puts on the clipboard through the page's NWJSApi
        val page = shadowOf(activity.webview).getJavascriptInterface("NWJSApi") as NWJSApi
        // The \c[2] escape is dropped and the newline becomes a space: "Hi there".
        page.setClipboard("\\c[2]Hi\nthere")
        translate.performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_PROCESS_TEXT, sent.action)
        assertEquals("Hi there", sent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        // Text that ends in a backslash or in an escape, closed or not
        for ((copied, text) in listOf("Bye\\" to "Bye", "Bye \\c[2]" to "Bye ", "Bye \\n<Bob" to "Bye ")) {
            page.setClipboard(copied)
            translate.performClick()
            assertEquals(text, shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        }
    }

    @Test
    fun gamepadKeysAndJoystickMapToTheConfiguredKeys() {
        val activity = launch(mapOf("aKeyCode" to KeyEvent.KEYCODE_SPACE))
        // Device id -1, with the source given, so that gamepad and unknown sources can be told
        // apart.
        val key = { action: Int, code: Int, source: Int -> activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, 0, 0, -1, 0, 0, source)) }
        for (code in listOf(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_START)) {
            assertTrue(key(KeyEvent.ACTION_DOWN, code, InputDevice.SOURCE_GAMEPAD))
            assertTrue(key(KeyEvent.ACTION_UP, code, InputDevice.SOURCE_GAMEPAD))
        }
        // A key with no source is no controller's
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_UNKNOWN)

        // The left stick pushed up, on a device whose sticks rest within 0.1
        val stick = ShadowInputDevice.makeInputDeviceNamed("pad")
        // addMotionRange is not public, so it is reached by reflection: axis, source, min -1, max
        // 1, flat 0.1, fuzz 0, resolution 0.
        val range = InputDevice::class.java.getDeclaredMethod("addMotionRange", Int::class.java, Int::class.java,
            Float::class.java, Float::class.java, Float::class.java, Float::class.java, Float::class.java)
        range.isAccessible = true
        for (axis in listOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y)) range.invoke(stick, axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f)
        // Y at -1 is the stick pushed fully up, well beyond the flat of 0.1.
        val coords = MotionEvent.PointerCoords().also { it.setAxisValue(MotionEvent.AXIS_Y, -1f) }
        val move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
        // Attaching the device gives the activity the stick's motion ranges.
        shadowOf(move).setDevice(stick)
        assertTrue(activity.dispatchGenericMotionEvent(move))
        idle()
        // A sends the configured space, START sends ENTER, the key with an unknown source adds
        // nothing, and the single stick move gives both a down and an up of DPAD_UP.
        assertEquals(tapped(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP), keys)
    }
}
