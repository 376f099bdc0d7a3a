/*
 * Provides view helpers for sizing, opacity, animation and theming. Sizes come from sdp dimension
 * resources found by reflection, and layout sizes are scaled through a whole view tree. Touch,
 * rotation and scale animations run on a single view. Theming reads a saved background and accent
 * pair and a follow-system flag from Paper storage, replaces the background with the night-mode
 * choice when asked, and maps the two resolved colors onto a style resource. The style only
 * applies if the activity sets its theme before it inflates its content.
 */
package com.alrira.alrira.utilities

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.alrira.alrira.AlriRa
import com.alrira.alrira.R
import io.paperdb.Paper
import kotlin.math.roundToInt

object ScreenUtilies {

    // Looks up the dimension resource named "_<value>sdp" by reflection; 0 if it does not exist.
    fun Int.sdpToPx(): Int {
        return try {
            val field = R.dimen::class.java.getDeclaredField("_${this}sdp")
            // R.dimen fields are static, so the object passed to getInt is ignored.
            val dimenId = field.getInt(field)
            // getDimension returns pixels as a float; for example, 12.5f rounds to 13.
            AlriRa.applicationContext().resources.getDimension(dimenId).roundToInt()
        } catch (e: Exception) {
            // Any lookup failure gives 0, including values whose name has no dimension, such as
            // negatives.
            0
        }
    }

    // The callers' plain form of the two extensions; the JVM names keep them apart from those.
    @JvmName("sdpToPxOf")
    fun sdpToPx(value: Int): Int = value.sdpToPx()

    @JvmName("rotateViewOf")
    fun rotateView(view: View, degree: Float) = view.rotateView(degree)

    /**
     * Scales the view and every descendant depth-first, so a width of 200 at scale 0.75 becomes
     * 150. Repeated calls compound, and the view must already have layout params.
     */
    fun resizeView(view: View, scale: Float) {
        val nParams = view.layoutParams
        nParams.apply {
            // MATCH_PARENT and WRAP_CONTENT are negative flags, not sizes, so they stay.
            if (width > 0) width = (width * scale).roundToInt()
            if (height > 0) height = (height * scale).roundToInt()
        }
        // Assigning the params again makes the view request a new layout, so the new size takes
        // effect.
        view.layoutParams = nParams
        (view as? ViewGroup)?.let { vg ->
            for (i in 0 until vg.childCount) {
                vg.getChildAt(i)?.let {
                    resizeView(it, scale)
                }
            }
        }
    }

    /**
     * A view that is not a ViewGroup is left unchanged, and each Button or ImageButton child must
     * have a background.
     */
    fun changeOpacity(view: View, opacity: Int) {
        (view as? ViewGroup)?.let { vg ->
            for (i in 0 until vg.childCount) {
                when (val v = vg.getChildAt(i)) {
                    is Button, is ImageButton -> {
                        // Maps opacity 0–100 onto alpha by 2.55, so 100 gives 255 and 40 gives 102.
                        // Only direct Button and ImageButton children change, not deeper
                        // descendants.
                        v.background.alpha = (opacity * 2.55f).roundToInt()
                    }
                }
            }
        }
    }

    /**
     * Callers pass true on press and false on release, so the down and up animations pair up.
     */
    fun View.animateBtnTouch(isTouched: Boolean) {
        if (isTouched) {
            val anim: Animation =
                AnimationUtils.loadAnimation(AlriRa.applicationContext(), R.anim.button_touch_down)
            startAnimation(anim)
        } else {
            val anim: Animation =
                AnimationUtils.loadAnimation(AlriRa.applicationContext(), R.anim.button_touch_up)
            startAnimation(anim)
        }
    }

    /**
     * Plays the press and release as one animation, for taps where no touch state is tracked.
     */
    fun View.animateBtnTouchOnce() {
        val anim: Animation =
            AnimationUtils.loadAnimation(AlriRa.applicationContext(), R.anim.button_touch)
        startAnimation(anim)
    }

    /**
     * The rotation is absolute and not relative, so repeating the same degree does nothing
     * visible; it animates over 1000 ms.
     */
    fun View.rotateView(degree: Float) {
        animate()
            .rotation(degree)
            .setDuration(1000)
            .start()
    }

    /**
     * The factor is absolute, so 1 restores the original width; it animates over 500 ms.
     */
    fun View.scaleXAnimate(scale: Float) {
        animate()
            .scaleX(scale)
            .setDuration(500)
            .start()
    }

    fun View.scaleYAnimate(scale: Float) {
        animate()
            .scaleY(scale)
            .setDuration(500)
            .start()
    }

    /**
     * Compares the given color ints with the resolved palette colors, and only exact matches pick
     * a style. An unknown background or accent leaves the current theme unchanged. For example,
     * the dark background with the mint accent gives AppTheme_Dark_Mint, while the grey accent
     * gives each background's base style.
     */
    fun setTheme(activity: Activity, background: Int, accent: Int) {
        val colorBackgroundDark = activity.resources.getColor(R.color.colorBackgroundDark)
        val colorBackgroundLighter = activity.resources.getColor(R.color.colorBackgroundLighter)
        val colorBackgroundAmoled = activity.resources.getColor(R.color.colorBackgroundAmoled)

        val colorGrey = activity.resources.getColor(R.color.colorGrey)
        val colorMint = activity.resources.getColor(R.color.colorMint)
        val colorDeepPurple = activity.resources.getColor(R.color.colorDeepPurple)
        val colorSea = activity.resources.getColor(R.color.colorSea)
        val colorBanana = activity.resources.getColor(R.color.colorBanana)
        val colorBloody = activity.resources.getColor(R.color.colorBloody)

        when (background) {
            colorBackgroundDark -> {
                when (accent) {
                    colorGrey -> activity.setTheme(R.style.AppTheme_Dark)
                    colorMint -> activity.setTheme(R.style.AppTheme_Dark_Mint)
                    colorDeepPurple -> activity.setTheme(R.style.AppTheme_Dark_DeepPurple)
                    colorSea -> activity.setTheme(R.style.AppTheme_Dark_Sea)
                    colorBanana -> activity.setTheme(R.style.AppTheme_Dark_Banana)
                    colorBloody -> activity.setTheme(R.style.AppTheme_Dark_Bloody)
                }
            }
            colorBackgroundAmoled -> {
                when (accent) {
                    colorGrey -> activity.setTheme(R.style.AppTheme_Amoled)
                    colorMint -> activity.setTheme(R.style.AppTheme_Amoled_Mint)
                    colorDeepPurple -> activity.setTheme(R.style.AppTheme_Amoled_DeepPurple)
                    colorSea -> activity.setTheme(R.style.AppTheme_Amoled_Sea)
                    colorBanana -> activity.setTheme(R.style.AppTheme_Amoled_Banana)
                    colorBloody -> activity.setTheme(R.style.AppTheme_Amoled_Bloody)
                }
            }
            colorBackgroundLighter -> {
                when (accent) {
                    colorGrey -> activity.setTheme(R.style.AppTheme_Light)
                    colorMint -> activity.setTheme(R.style.AppTheme_Light_Mint)
                    colorDeepPurple -> activity.setTheme(R.style.AppTheme_Light_DeepPurple)
                    colorSea -> activity.setTheme(R.style.AppTheme_Light_Sea)
                    colorBanana -> activity.setTheme(R.style.AppTheme_Light_Banana)
                    colorBloody -> activity.setTheme(R.style.AppTheme_Light_Bloody)
                }
            }
        }
    }

    fun isDarkTheme(context: Context): Boolean {
        val currentNightMode = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        // Undefined and yes both count as dark, so only an explicit "no" gives false.
        return currentNightMode == Configuration.UI_MODE_NIGHT_UNDEFINED ||
                currentNightMode != Configuration.UI_MODE_NIGHT_NO
    }

    /**
     * A saved pair keeps its accent, but its background follows the system unless the stored
     * follow-system flag is false. An amoled background survives only in that case.
     */
    fun setTheme(activity: Activity) {
        if (Paper.book().contains("theme")) {
            // The stored value must be a Pair, or this cast throws.
            val lastTheme = Paper.book().read("theme") as Pair<Int, Int>
            var background = lastTheme.first
            val accent = lastTheme.second
            val colorBackgroundDark = activity.resources.getColor(R.color.colorBackgroundDark)
            val colorBackgroundLighter = activity.resources.getColor(R.color.colorBackgroundLighter)
            if (Paper.book().contains("followsystemtheme")) {
                if (Paper.book().read("followsystemtheme", true)!!) {
                    background = if (isDarkTheme(activity)) colorBackgroundDark else colorBackgroundLighter
                }
            } else {
                // When no flag is stored, following the system is the default.
                background = if (isDarkTheme(activity)) colorBackgroundDark else colorBackgroundLighter
            }
            setTheme(activity, background, accent)
        } else if (Paper.book().contains("followsystemtheme")) {
            // Without a saved pair, a false flag forces the dark style.
            if (Paper.book().read("followsystemtheme", true)!!) {
                if (isDarkTheme(activity)) activity.setTheme(R.style.AppTheme_Dark)
                else activity.setTheme(R.style.AppTheme_Light)
            } else activity.setTheme(R.style.AppTheme_Dark)
        } else {
            if (isDarkTheme(activity)) activity.setTheme(R.style.AppTheme_Dark)
            else activity.setTheme(R.style.AppTheme_Light)
        }
    }
}
