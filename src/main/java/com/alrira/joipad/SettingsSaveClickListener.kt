package com.alrira.joipad

import android.view.KeyEvent
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.jaredrummler.materialspinner.MaterialSpinner

import io.paperdb.Paper

/**
 * Applies every spinner selection to the pad and the on-screen buttons, then saves them all under
 * pad.id.
 */
class SettingsSaveClickListener(private var outer: JoiPad.Companion.SettingsDialogHost, private var xSpinner: MaterialSpinner, private var ySpinner: MaterialSpinner, private var zSpinner: MaterialSpinner, private var aSpinner: MaterialSpinner, private var bSpinner: MaterialSpinner, private var cSpinner: MaterialSpinner, private var lSpinner: MaterialSpinner, private var rSpinner: MaterialSpinner, private var opacitySpinner: MaterialSpinner, private var scaleSpinner: MaterialSpinner, private var settingsDialog: MaterialDialog): View.OnClickListener {
    override fun onClick(view: View) {
        // Values collect here, over the map already saved under pad.id (which keeps its "ori"), and
        // are written as one map, so the key names must match whatever reads the map back.
        val tempMap = Paper.book().read<MutableMap<String, Any>>(outer.pad.id, mutableMapOf())!!

        //XBTN
        outer.pad.xKeyCode = KeyEvent.keyCodeFromString("KEYCODE_"+xSpinner.getItems<String>().get(xSpinner.selectedIndex))
        // The label goes through keyCodeToString, so an unrecognised name (KEYCODE_UNKNOWN) shows
        // as "UNKNOWN".
        outer.xBtn.text = KeyEvent.keyCodeToString(outer.pad.xKeyCode).removePrefix("KEYCODE_")
        tempMap.put("xKeyCode", outer.pad.xKeyCode)

        //YBTN
        outer.pad.yKeyCode = KeyEvent.keyCodeFromString("KEYCODE_"+ySpinner.getItems<String>().get(ySpinner.selectedIndex))
        outer.yBtn.text = KeyEvent.keyCodeToString(outer.pad.yKeyCode).removePrefix("KEYCODE_")
        tempMap["yKeyCode"] = outer.pad.yKeyCode

        //ZBTN
        outer.pad.zKeyCode = KeyEvent.keyCodeFromString("KEYCODE_"+zSpinner.getItems<String>().get(zSpinner.selectedIndex))
        outer.zBtn.text = KeyEvent.keyCodeToString(outer.pad.zKeyCode).removePrefix("KEYCODE_")
        tempMap["zKeyCode"] = outer.pad.zKeyCode

        //ABTN
        outer.pad.aKeyCode = KeyEvent.keyCodeFromString("KEYCODE_"+aSpinner.getItems<String>().get(aSpinner.selectedIndex))
        outer.aBtn.text = KeyEvent.keyCodeToString(outer.pad.aKeyCode).removePrefix("KEYCODE_")
        tempMap["aKeyCode"] = outer.pad.aKeyCode

        //BBTN
        outer.pad.bKeyCode = KeyEvent.keyCodeFromString("KEYCODE_"+bSpinner.getItems<String>().get(bSpinner.selectedIndex))
        outer.bBtn.text = KeyEvent.keyCodeToString(outer.pad.bKeyCode).removePrefix("KEYCODE_")
        tempMap["bKeyCode"] = outer.pad.bKeyCode

        //CBTN
        outer.pad.cKeyCode = KeyEvent.keyCodeFromString("KEYCODE_"+cSpinner.getItems<String>().get(cSpinner.selectedIndex))
        outer.cBtn.text = KeyEvent.keyCodeToString(outer.pad.cKeyCode).removePrefix("KEYCODE_")
        tempMap["cKeyCode"] = outer.pad.cKeyCode

        //LBTN
        outer.pad.lKeyCode = KeyEvent.keyCodeFromString("KEYCODE_"+lSpinner.getItems<String>().get(lSpinner.selectedIndex))
        // The L key code labels enterBtn and the R key code labels escBtn.
        outer.enterBtn.text = KeyEvent.keyCodeToString(outer.pad.lKeyCode).removePrefix("KEYCODE_")
        tempMap["lKeyCode"] = outer.pad.lKeyCode

        //RBTN
        outer.pad.rKeyCode = KeyEvent.keyCodeFromString("KEYCODE_"+rSpinner.getItems<String>().get(rSpinner.selectedIndex))
        outer.escBtn.text = KeyEvent.keyCodeToString(outer.pad.rKeyCode).removePrefix("KEYCODE_")
        tempMap["rKeyCode"] = outer.pad.rKeyCode

        //OPACITY
        outer.pad.btnOpacity = opacitySpinner.getItems<String>().get(opacitySpinner.selectedIndex).toInt()
        // The opacity and scale items must parse as integers; toInt throws otherwise, and then
        // nothing is saved and the dialog stays open.
        tempMap["opacity"] = outer.pad.btnOpacity

        //SCALE
        outer.pad.btnScale = scaleSpinner.getItems<String>().get(scaleSpinner.selectedIndex).toInt()
        tempMap["scale"] = outer.pad.btnScale

        // Relative to the previously applied scale
        var scaleFactor: Float = 100.0f / outer.pad.lastScale * outer.pad.btnScale
        // Factor first, then lastScale; it is a percentage, as resizeView takes it. Example:
        // lastScale 100 and a new scale of 150 give 150 (x1.5); then 120 gives 100/150*120 = 80
        // (x0.8), a net x1.2. lastScale must be nonzero.
        outer.pad.lastScale = outer.pad.btnScale

        // Only these four layouts are resized; keyboardLay and the show buttons get opacity only.
        Utils.resizeView(outer.actionLay, scaleFactor)
        Utils.resizeView(outer.joipadDpad, scaleFactor)
        Utils.resizeView(outer.miscLay, scaleFactor)
        Utils.resizeView(outer.binaryLay, scaleFactor)

        Utils.changeOpacity(outer.actionLay, outer.pad.btnOpacity)
        Utils.changeOpacity(outer.joipadDpad, outer.pad.btnOpacity)
        Utils.changeOpacity(outer.miscLay, outer.pad.btnOpacity)
        Utils.changeOpacity(outer.keyboardLay, outer.pad.btnOpacity)
        Utils.changeOpacity(outer.binaryLay, outer.pad.btnOpacity)
        Utils.changeOpacity(outer.topShowButton, outer.pad.btnOpacity)
        Utils.changeOpacity(outer.bottomShowButton, outer.pad.btnOpacity)

        // Replaces the map saved earlier under this id, with what it held besides these values.
        Paper.book().write(outer.pad.id, tempMap)

        // Runs last, so the dialog closes only once the save has completed.
        settingsDialog.dismiss()
    }
}
