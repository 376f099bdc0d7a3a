package com.alrira.joipad

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import java.lang.reflect.Modifier
import java.util.Locale
import kotlin.math.roundToInt

object Utils {

    /**
     * Rows of the on-screen keyboard, top to bottom; each entry maps the keycode a key sends to
     * its label. Maps keep insertion order, so keys show in the order written here.
     */
    val keyboardList: List<Map<Int, String>> = listOf(
        mapOf(
            KeyEvent.KEYCODE_1 to "1", KeyEvent.KEYCODE_2 to "2", KeyEvent.KEYCODE_3 to "3",
            KeyEvent.KEYCODE_4 to "4", KeyEvent.KEYCODE_5 to "5", KeyEvent.KEYCODE_6 to "6",
            KeyEvent.KEYCODE_7 to "7", KeyEvent.KEYCODE_8 to "8", KeyEvent.KEYCODE_9 to "9",
            KeyEvent.KEYCODE_0 to "0",
        ),
        mapOf(
            KeyEvent.KEYCODE_Q to "Q", KeyEvent.KEYCODE_W to "W", KeyEvent.KEYCODE_E to "E",
            KeyEvent.KEYCODE_R to "R", KeyEvent.KEYCODE_T to "T", KeyEvent.KEYCODE_Y to "Y",
            KeyEvent.KEYCODE_U to "U", KeyEvent.KEYCODE_I to "I", KeyEvent.KEYCODE_O to "O",
            KeyEvent.KEYCODE_P to "P",
        ),
        mapOf(
            KeyEvent.KEYCODE_A to "A", KeyEvent.KEYCODE_S to "S", KeyEvent.KEYCODE_D to "D",
            KeyEvent.KEYCODE_F to "F", KeyEvent.KEYCODE_G to "G", KeyEvent.KEYCODE_H to "H",
            KeyEvent.KEYCODE_J to "J", KeyEvent.KEYCODE_K to "K", KeyEvent.KEYCODE_L to "L",
        ),
        mapOf(
            KeyEvent.KEYCODE_Z to "Z", KeyEvent.KEYCODE_X to "X", KeyEvent.KEYCODE_C to "C",
            KeyEvent.KEYCODE_V to "V", KeyEvent.KEYCODE_B to "B", KeyEvent.KEYCODE_N to "N",
            KeyEvent.KEYCODE_M to "M", KeyEvent.KEYCODE_DEL to "Del",
        ),
        mapOf(
            KeyEvent.KEYCODE_ESCAPE to "Esc", KeyEvent.KEYCODE_TAB to "Tab",
            KeyEvent.KEYCODE_SPACE to "Space", KeyEvent.KEYCODE_ENTER to "Enter",
        ),
    )

    // Same steps as LauncherUtils.applyLanguage, but with the language the launcher passed in.
    fun applyLanguage(activity: Activity, lang: String) {
        val locale = Locale(lang)
        val conf = Configuration(activity.resources.configuration)

        Locale.setDefault(locale)
        conf.setLocale(locale)
        activity.baseContext.resources.updateConfiguration(conf, activity.baseContext.resources.displayMetrics)
    }

    // sdp's base dimens (values/ with no smallest-width qualifier) are N dp, so N × density is
    // what _Nsdp gives there; it also covers 0, which sdp has no dimen for and JoiPad passes.
    fun sdpToPx(sdp: Int, context: Context): Int {
        return (sdp * context.resources.displayMetrics.density).roundToInt()
    }

    // Width first, then height, in pixels of the display the activity is on.
    fun getScreenSize(activity: Activity): Pair<Int, Int> {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return Pair(metrics.widthPixels, metrics.heightPixels)
    }

    // A press and release in one: the view shrinks to 90 % and springs back.
    fun animateBtnTouchOnce(view: View, context: Context) {
        val anim = ScaleAnimation(1F, 0.9F, 1F, 0.9F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
        anim.duration = context.resources.getInteger(android.R.integer.config_shortAnimTime) / 2L
        anim.repeatCount = 1
        anim.repeatMode = Animation.REVERSE
        view.startAnimation(anim)
    }

    // For keys held down: a press stays shrunk (fillAfter) until the release grows it back.
    fun animateBtnTouch(view: View, context: Context, isTouched: Boolean) {
        val anim = if (isTouched) {
            ScaleAnimation(1F, 0.9F, 1F, 0.9F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
        } else {
            ScaleAnimation(0.9F, 1F, 0.9F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
        }
        anim.duration = context.resources.getInteger(android.R.integer.config_shortAnimTime) / 2L
        anim.fillAfter = true
        view.startAnimation(anim)
    }

    // btnScale is a percentage: 100 keeps the size, 150 makes it 1.5 times as large.
    fun resizeView(view: View, scale: Int) {
        resizeView(view, scale.toFloat())
    }

    // Same as ScreenUtilies.resizeView, with the scale given as a percentage.
    fun resizeView(view: View, scale: Float) {
        val nParams = view.layoutParams
        nParams.apply {
            if (width > 0) width = (width * scale / 100F).roundToInt()
            if (height > 0) height = (height * scale / 100F).roundToInt()
        }
        view.layoutParams = nParams
        (view as? ViewGroup)?.let { vg ->
            for (i in 0 until vg.childCount) {
                resizeView(vg.getChildAt(i), scale)
            }
        }
    }

    // Opacity 0–100 maps onto background alpha 0–255. Layouts hand it down to every view inside
    // them (the keyboard's keys sit in rows) and keep their own background as it is.
    fun changeOpacity(view: View, opacity: Int) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                changeOpacity(view.getChildAt(i), opacity)
            }
        } else {
            view.background?.alpha = opacity * 255 / 100
        }
    }

    // Read from KeyEvent's own constants rather than keyCodeToString, whose names come from
    // native code; ordered by keycode.
    fun getKeyCodeStrings(): List<String> {
        return KeyEvent::class.java.fields
            .filter { it.name.startsWith("KEYCODE_") && Modifier.isStatic(it.modifiers) }
            .sortedBy { it.getInt(null) }
            .map { it.name.removePrefix("KEYCODE_") }
    }

    // 0 would hide the pad for good, so the list starts at 10.
    fun getOpacityValues(): List<String> {
        return (10..100 step 10).map { it.toString() }
    }

    // Never 0, since the next resize divides by the last scale.
    fun getScaleValues(): List<String> {
        return (50..200 step 10).map { it.toString() }
    }
}
