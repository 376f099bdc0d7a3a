/*
 * Each click builds a fresh dialog whose ten spinners start on the pad's current keys, opacity and
 * scale, and the listener keeps nothing between clicks. The eight key spinners get the full
 * keycode list and select by keycode, while opacity and scale select by their decimal text. The
 * pad and every view handed to the constructor are bundled into one SettingsDialogHost, which goes
 * to SettingsSaveClickListener with the spinners and the dialog. Only once the save listener is in
 * place is the dialog shown.
 */
package com.alrira.joipad

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageButton

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.jaredrummler.materialspinner.MaterialSpinner

/**
 * Opens the pad's settings dialog: one spinner per button's key, plus opacity and scale, each
 * starting on the pad's current value. Its save button applies and stores them through
 * SettingsSaveClickListener.
 */
class SettingsClickListener(
    private val pad: JoiPad,
    private val xBtn: Button, private val yBtn: Button, private val zBtn: Button,
    private val aBtn: Button, private val bBtn: Button, private val cBtn: Button,
    private val enterBtn: Button, private val escapeBtn: Button,
    private val actionLay: RelativeLayout, private val joiArrowLay: RelativeLayout,
    private val miscLay: RelativeLayout, private val binaryLay: RelativeLayout,
    private val keyboardLay: LinearLayout,
    private val topShowButton: AppCompatImageButton, private val bottomShowButton: AppCompatImageButton,
): View.OnClickListener {
    /**
     * Everything below is local to this click, so an open dialog never sees changes another click
     * would make.
     */
    override fun onClick(view: View) {
        // The press animation runs on the clicked view, independent of the dialog that follows.
        Utils.animateBtnTouchOnce(view, pad.activity)

        // Ten spinners are taller than a landscape screen, so the custom view scrolls.
        val settingsDialog = MaterialDialog(pad.activity)
            .title(R.string.joipad_settings)
            .customView(R.layout.joipad_settings_dialog, scrollable = true)
        // The custom view only exists once customView has been called above, so every lookup below
        // must come after it.
        val sView = settingsDialog.getCustomView()

        // The L and R spinners have no button in this constructor; their starting keys come
        // straight from the pad's lKeyCode and rKeyCode.
        val xSpinner = sView.findViewById<MaterialSpinner>(R.id.joipadXSpinner)
        val ySpinner = sView.findViewById<MaterialSpinner>(R.id.joipadYSpinner)
        val zSpinner = sView.findViewById<MaterialSpinner>(R.id.joipadZSpinner)
        val aSpinner = sView.findViewById<MaterialSpinner>(R.id.joipadASpinner)
        val bSpinner = sView.findViewById<MaterialSpinner>(R.id.joipadBSpinner)
        val cSpinner = sView.findViewById<MaterialSpinner>(R.id.joipadCSpinner)
        val lSpinner = sView.findViewById<MaterialSpinner>(R.id.joipadLSpinner)
        val rSpinner = sView.findViewById<MaterialSpinner>(R.id.joipadRSpinner)
        val opacitySpinner = sView.findViewById<MaterialSpinner>(R.id.joipadOpacitySpinner)
        val scaleSpinner = sView.findViewById<MaterialSpinner>(R.id.joipadScaleSpinner)
        val saveBtn = sView.findViewById<Button>(R.id.joipadSaveBtn)

        // Each spinner gets its own copy of the key list from Utils, with the pad's key for that
        // button selected.
        setKeyItems(xSpinner, pad.xKeyCode)
        setKeyItems(ySpinner, pad.yKeyCode)
        setKeyItems(zSpinner, pad.zKeyCode)
        setKeyItems(aSpinner, pad.aKeyCode)
        setKeyItems(bSpinner, pad.bKeyCode)
        setKeyItems(cSpinner, pad.cKeyCode)
        setKeyItems(lSpinner, pad.lKeyCode)
        setKeyItems(rSpinner, pad.rKeyCode)

        // Opacity and scale are matched by their decimal text, as the save listener parses it.
        opacitySpinner.setItems(Utils.getOpacityValues())
        // indexOf gives -1 when the pad's value is not in the list, and that -1 is assigned as is;
        // with btnOpacity 70, "70" sits at index 6 of 10, 20 … 100.
        opacitySpinner.selectedIndex = opacitySpinner.getItems<String>().indexOf(pad.btnOpacity.toString())
        scaleSpinner.setItems(Utils.getScaleValues())
        // Likewise btnScale 100 finds "100" at index 5 of 50, 60 … 200.
        scaleSpinner.selectedIndex = scaleSpinner.getItems<String>().indexOf(pad.btnScale.toString())

        // The host carries the pad and all the layouts and buttons, so the save listener has
        // everything it may need to apply the settings to.
        val host = JoiPad.Companion.SettingsDialogHost(
            pad, xBtn, yBtn, zBtn, aBtn, bBtn, cBtn, enterBtn, escapeBtn,
            actionLay, joiArrowLay, miscLay, binaryLay, keyboardLay,
            topShowButton, bottomShowButton,
        )
        // The spinners themselves are passed rather than their values, so the save reads whatever
        // is selected when it is tapped.
        saveBtn.setOnClickListener(SettingsSaveClickListener(
            host, xSpinner, ySpinner, zSpinner, aSpinner, bSpinner, cSpinner,
            lSpinner, rSpinner, opacitySpinner, scaleSpinner, settingsDialog,
        ))

        // Shown last, after the save button already has its listener.
        settingsDialog.show()
    }

    // Selected by keycode, the way the save listener reads the name back (keyCodeFromString).
    private fun setKeyItems(spinner: MaterialSpinner, keyCode: Int) {
        // Rebuilt through reflection on every call, once for each of the eight spinners.
        val keys = Utils.getKeyCodeStrings()
        spinner.setItems(keys)
        // With keyCode equal to KeyEvent.KEYCODE_A, the entry "A" matches because
        // keyCodeFromString("KEYCODE_A") returns that constant; if no name matches, the index is
        // -1.
        spinner.selectedIndex = keys.indexOfFirst { KeyEvent.keyCodeFromString("KEYCODE_$it") == keyCode }
    }
}
