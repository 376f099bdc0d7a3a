/*
 * Builds the launcher settings screen and keeps it in step with the Paper key-value store. When
 * the view is created it inflates the layout and collapses each settings section behind a title
 * row that toggles it. It then reads the "followsystemtheme" flag and the "theme" color pair, and
 * fills the switches and spinners from the "settings" map; if that map is absent, it applies
 * defaults and writes a first map. The save button reads every control back into the same keys, so
 * key names and value types must match between load and save. Theme changes take effect by
 * finishing and restarting the host activity.
 */
package com.alrira.alrira.fragments

import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jaredrummler.materialspinner.MaterialSpinner
import com.alrira.joipad.Utils
import com.alrira.alrira.R
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.utilities.Constants
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.LogUtils
import com.alrira.alrira.utilities.ScreenUtilies
import io.paperdb.Paper

class SettingsFragment : Fragment() {
    /**
     * Current background color as an int from the stored "theme" pair, or the dark background when
     * no pair is stored; the follow-system listener compares it with the dark and light colors to
     * decide whether a restart is needed.
     */
    internal var background = 0
    /**
     * Current accent color from the stored "theme" pair, or grey by default; it is kept unchanged
     * whenever the follow-system listener reapplies a theme.
     */
    internal var accent = 0
    /**
     * Folder path written under "defFolder"; it starts empty, becomes the external storage root in
     * onCreateView, and is then replaced by any stored value.
     */
    internal var defFolder = ""
    var hwvideo = false
    var autosave = false
    var useCrosswalk = false
    var useServer = false
    var smoothScaling = true
    var vsync = true
    var frameSkip = false
    var solidFonts = false
    /**
     * Default window size; it selects the spinner item when no stored value exists and is written
     * as-is into the first map. It must match an entry of Constants.windowSizeList exactly for the
     * selection to land on an item.
     */
    var windowSize = "640x480"
    /**
     * Default speed-up value, kept as a string because the spinner selection is found by string
     * equality against Constants.speedUpList.
     */
    var speedUp = "0"
    var pathCache = true
    /**
     * Default font scale, kept as a string because it is matched against the items of
     * Constants.fontScaleList.
     */
    var fontScale = "0.75"
    /**
     * Written into the first "settings" map only; once a map exists, the switch state is what gets
     * saved.
     */
    var useRuby18 = true
    var copyText = false
    /**
     * Read-only true value stored under "pokefix" in the first map; later saves store the pokefix
     * switch state instead.
     */
    val pokefix = true
    val inorifix = true
    /**
     * Only this class can change it; in this file it is only read, to seed the first map with
     * false.
     */
    var pokeinput = false
        private set
    var disableautotiles = true
    var maxTextureSize = false
    var enableCheats = true
    var webGL = true
    var localSaves = true
    /**
     * Used when the "followsystemtheme" key is missing, so a fresh install starts with following
     * the system theme turned on.
     */
    private var followSystemTheme = true
    /**
     * Builds the whole screen in one pass: find the views, wire the section toggles and the theme
     * controls, restore or seed the stored settings, and attach the save handler. Any failure
     * while restoring or saving is logged through LogUtils rather than thrown, so the screen still
     * opens with whatever state the controls had reached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs before the layout is inflated, so the language change is already in effect when the
        // strings in the layout are loaded.
        LauncherUtils.applyLanguage(requireActivity())
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        // Apps setting sections
        val appSetsLay = view.findViewById<LinearLayout>(R.id.appSetsLay)
        // The title row is the tap target for the section, and the button beside it is passed
        // along with the section to the toggle listener.
        val appSetsTitle = view.findViewById<RelativeLayout>(R.id.appSetsTitle)
        val appSetsBtn = view.findViewById<ImageButton>(R.id.appSetsBtn)

        // Select language button
        val langButton = view.findViewById<MaterialButton>(R.id.languageButton)

        // Select default folder button
        val defFolderBtn = view.findViewById<MaterialButton>(R.id.defFolderButton)

        // Follow system theme switch
        val followSystemThemeSwitch = view.findViewById<SwitchMaterial>(R.id.followSystemThemeSwitch)

        // Select background color button
        val backgroundBtn = view.findViewById<MaterialButton>(R.id.backgroundButton)

        // Select accent color button
        val accentBtn = view.findViewById<MaterialButton>(R.id.accentButton)

        // Enable cheats switch
        val enableCheatsSwitch = view.findViewById<SwitchMaterial>(R.id.cheatsSwitch)

        // Enable debug switch
        val debugSwitch = view.findViewById<SwitchMaterial>(R.id.debugSwitch)

        // Hide app sets first
        appSetsLay.visibility = View.GONE
        // Every section is hidden before its toggle is attached, so all sections open collapsed
        // each time the fragment's view is created.
        appSetsTitle.setOnClickListener(AppSettingsToggleListener(appSetsLay,appSetsBtn))

        // Follow system theme
        if (Paper.book().contains("followsystemtheme")){
            // The stored flag overrides the field default only when the key exists; the read
            // default of true is never used here because of the contains check.
            followSystemTheme = Paper.book().read("followsystemtheme",true)
        }
        // The switch is set before its change listener is attached further down, so restoring the
        // saved state does not write the flag again or restart the activity.
        if (followSystemTheme){
            followSystemThemeSwitch.isChecked = true
        }else{
            followSystemThemeSwitch.isChecked = false
        }

        // Handle language button
        langButton.setOnClickListener(ChooseLanguageClickListener(this))

        // Handle default folder button
        defFolder = Environment.getExternalStorageDirectory().absolutePath
        // The listener receives this fragment rather than a copy of the path, so it works with the
        // live fragment object.
        defFolderBtn.setOnClickListener(ChooseDefaultFolderClickListener(this))

        // Background and accent option
        val dark = resources.getColor(R.color.colorBackgroundDark)
        val darker = resources.getColor(R.color.colorBackgroundAmoled)
        val light = resources.getColor(R.color.colorBackgroundLighter)
        val colorGrey = resources.getColor(R.color.colorGrey)
        val colorMint = resources.getColor(R.color.colorMint)
        val colorDeepPurple = resources.getColor(R.color.colorDeepPurple)
        val colorSea = resources.getColor(R.color.colorSea)
        val colorBanana = resources.getColor(R.color.colorBanana)
        val colorBloody = resources.getColor(R.color.colorBloody)
        // Background choices run from light to darkest; this array is the set offered to
        // ChooseBackgroundClickListener.
        val backgroundColors = intArrayOf(light, dark, darker)
        val accentColorsLight = intArrayOf(colorGrey, colorMint, colorDeepPurple, colorSea, colorBanana, colorBloody)
        // Matches the light-theme accent list except in the first slot, where the light background
        // color takes the place of grey.
        val accentColorsDark = intArrayOf(light, colorMint, colorDeepPurple, colorSea, colorBanana, colorBloody)
        if (Paper.book().contains("theme")) {
            // The theme is stored as a Pair of background and accent ints. The Pair(dark, grey)
            // default only applies if the read finds nothing despite the contains check.
            val theme = Paper.book().read("theme", Pair(dark, colorGrey))
            background = theme.first
            accent = theme.second
        } else {
            // With no stored theme, the screen treats the dark background with the grey accent as
            // current, which affects the comparisons in the listener below.
            background = dark
            accent = colorGrey
        }
        // Writes the new flag first, so the restarted activity sees it, then restarts only when
        // the current background differs from the one the system mode calls for.
        followSystemThemeSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                Paper.book().write("followsystemtheme", followSystemThemeSwitch.isChecked)
                // When following is turned on, the background is forced to dark or light by system
                // mode while the accent is kept. Example: with the AMOLED background and the
                // system in dark mode, darker differs from dark, so the dark background is applied
                // with the same accent and the activity restarts.
                if (followSystemThemeSwitch.isChecked) {
                    if (ScreenUtilies.isDarkTheme(requireActivity())) {
                        if (background != dark) {
                            // Finishing and starting the same intent rebuilds the activity, so the
                            // newly applied colors are used in its views; finish is called before
                            // startActivity on the same activity reference.
                            ScreenUtilies.setTheme(requireActivity(), dark, accent)
                            requireActivity().finish()
                            startActivity(requireActivity().intent)
                        }
                    } else {
                        if (background != light) {
                            ScreenUtilies.setTheme(requireActivity(), light, accent)
                            requireActivity().finish()
                            startActivity(requireActivity().intent)
                        }
                    }
                } else {
                    // When following is turned off, the stored background and accent are applied
                    // again, and only if the background is not already the system-mode match.
                    // Example: with the light background and the system in dark mode, light
                    // differs from dark, so the light theme is reapplied and the activity
                    // restarts.
                    if (ScreenUtilies.isDarkTheme(requireActivity())) {
                        if (background != dark) {
                            ScreenUtilies.setTheme(requireActivity(), background, accent)
                            requireActivity().finish()
                            startActivity(requireActivity().intent)
                        }
                    } else {
                        if (background != light) {
                            ScreenUtilies.setTheme(requireActivity(), background, accent)
                            requireActivity().finish()
                            startActivity(requireActivity().intent)
                        }
                    }
                }
            }
        })
        // The background picker receives this fragment and the three background colors in light,
        // dark, darkest order.
        backgroundBtn.setOnClickListener(ChooseBackgroundClickListener(this,backgroundColors))
        // The accent picker receives both accent lists, together with the dark, grey and light
        // colors.
        accentBtn.setOnClickListener(ChooseAccentClickListener(this,dark,accentColorsDark,accentColorsLight,colorGrey,light))

        // Common renpy settings
        val renpySetsLay = view.findViewById<LinearLayout>(R.id.renpySetLay)
        val renpySetsTitle = view.findViewById<RelativeLayout>(R.id.renpySetsTitle)
        val renpySetsBtn = view.findViewById<ImageButton>(R.id.renpySetsBtn)
        val autosaveSwitch = view.findViewById<SwitchMaterial>(R.id.autosaveSwitch)
        val hwvideoSwitch = view.findViewById<SwitchMaterial>(R.id.hwvideoSwitch)
        val phonesmallvariantSwitch = view.findViewById<SwitchMaterial>(R.id.phonesmallvariantSwitch)

        // Hide renpy settings
        renpySetsLay.visibility = View.GONE
        // The Ren'Py section uses the same collapse-and-toggle pattern as the app section above.
        renpySetsTitle.setOnClickListener(RenpySettingsToggleListener(renpySetsLay,renpySetsBtn))

        // Common RPG Game Settings
        val gameSetsLay = view.findViewById<LinearLayout>(R.id.gameSetLay)
        val gameSetsTitle = view.findViewById<RelativeLayout>(R.id.gameSetsTitle)
        val gameSetsBtn = view.findViewById<ImageButton>(R.id.gameSetsBtn)
        val localSaveSwitch = view.findViewById<SwitchMaterial>(R.id.localSaveSwitch)
        val webGLSwitch = view.findViewById<SwitchMaterial>(R.id.webglSwitch)
        val crosswalkSwitch = view.findViewById<SwitchMaterial>(R.id.crosswalkSwitch)
        val useServerSwitch = view.findViewById<SwitchMaterial>(R.id.useServerSwitch)

        // Hide RPG settings by default
        gameSetsLay.visibility = View.GONE
        // The shared RPG game settings start collapsed like every other section.
        gameSetsTitle.setOnClickListener(GameSettingsToggleListener(gameSetsLay,gameSetsBtn))

        // RPGM Settings
        val rpgmSetsLay = view.findViewById<LinearLayout>(R.id.rpgmSetLay)
        val rpgmSetsTitle = view.findViewById<RelativeLayout>(R.id.rpgmSetsTitle)
        // This toggle control is looked up as an ImageView, unlike the other sections, and passed
        // to the toggle that takes an ImageView (RpgmSettingsToggleListener).
        val rpgmSetsBtn = view.findViewById<ImageView>(R.id.rpgmSetsBtn)
        val smoothScalingSwitch = view.findViewById<SwitchMaterial>(R.id.smoothScalingSwitch)
        val vsyncSwitch = view.findViewById<SwitchMaterial>(R.id.vsyncSwitch)
        val frameSkipSwitch = view.findViewById<SwitchMaterial>(R.id.frameSkipSwitch)
        val solidFontsSwitch = view.findViewById<SwitchMaterial>(R.id.solidFontsSwitch)
        val windowSizeSpinner = view.findViewById<MaterialSpinner>(R.id.windowSizeSpinner)
        val speedUpSpinner = view.findViewById<MaterialSpinner>(R.id.speedUpSpinner)
        val fontScaleSpinner = view.findViewById<MaterialSpinner>(R.id.fontScaleSpinner)
        val pathCacheSwitch = view.findViewById<SwitchMaterial>(R.id.pathCacheSwitch)
        val useRuby18Switch = view.findViewById<SwitchMaterial>(R.id.ruby18Switch)
        val copyTextSwitch = view.findViewById<SwitchMaterial>(R.id.copyTextSwitch)

        // Hide rpgm settings by default
        rpgmSetsLay.visibility = View.GONE
        // The RGSS options section starts collapsed like every other section.
        rpgmSetsTitle.setOnClickListener(RpgmSettingsToggleListener(rpgmSetsLay,rpgmSetsBtn))

        // PKR Settings
        val pokeSetsLay = view.findViewById<LinearLayout>(R.id.pokeSetLay)
        val pokeSetsTitle = view.findViewById<RelativeLayout>(R.id.pokeSetsTitle)
        val pokeSetsBtn = view.findViewById<ImageButton>(R.id.pokeSetsBtn)
        val pokefixSwitch = view.findViewById<SwitchMaterial>(R.id.pokefixSwitch)
        val inorifixSwitch = view.findViewById<SwitchMaterial>(R.id.inorifixSwitch)
        val pokeinputSwitch = view.findViewById<SwitchMaterial>(R.id.pokeinputSwitch)
        val disableautotilesSwitch = view.findViewById<SwitchMaterial>(R.id.disableAutotilesSwitch)

        // PKR settings
        pokeSetsLay.visibility = View.GONE
        // The pokemon options section starts collapsed like every other section.
        pokeSetsTitle.setOnClickListener(PokeSettingsToggleListener(pokeSetsLay,pokeSetsBtn))


        // Gamepad Settings
        val gamepadSetsLay = view.findViewById<LinearLayout>(R.id.gamepadSetLay)
        val gamepadSetsTitle = view.findViewById<RelativeLayout>(R.id.gamepadSetsTitle)
        val gamepadSetsBtn = view.findViewById<ImageButton>(R.id.gamepadSetsBtn)
        // Six spinners map the on-screen X, Y, Z, A, B and C buttons to Android key codes; their
        // items are key names stored without the KEYCODE_ prefix.
        val xSpinner = view.findViewById<MaterialSpinner>(R.id.xKeyCodeSpinner)
        val ySpinner = view.findViewById<MaterialSpinner>(R.id.yKeyCodeSpinner)
        val zSpinner = view.findViewById<MaterialSpinner>(R.id.zKeyCodeSpinner)
        val aSpinner = view.findViewById<MaterialSpinner>(R.id.aKeyCodeSpinner)
        val bSpinner = view.findViewById<MaterialSpinner>(R.id.bKeyCodeSpinner)
        val cSpinner = view.findViewById<MaterialSpinner>(R.id.cKeyCodeSpinner)
        // Opacity spinner for the on-screen buttons; its items are numeric strings, saved as ints
        // under "btnOpacity".
        val btnSpinner = view.findViewById<MaterialSpinner>(R.id.btnOpSpinner)
        val btnScaleSpinner = view.findViewById<MaterialSpinner>(R.id.btnScaleSpinner)

        // Gamepad settings
        gamepadSetsLay.visibility = View.GONE
        // The gamepad section starts collapsed like every other section.
        gamepadSetsTitle.setOnClickListener(GamepadSettingsToggleListener(gamepadSetsLay,gamepadSetsBtn))

        // Save button
        val saveBtn = view.findViewById<FloatingActionButton>(R.id.saveBtn)

        // Initialize spinners
        try {
            // Spinner items must be loaded before any selectedIndex is set below, because every
            // selection is computed as an index into these item lists.
            xSpinner.setItems(Utils.getKeyCodeStrings())
            ySpinner.setItems(Utils.getKeyCodeStrings())
            zSpinner.setItems(Utils.getKeyCodeStrings())
            aSpinner.setItems(Utils.getKeyCodeStrings())
            bSpinner.setItems(Utils.getKeyCodeStrings())
            cSpinner.setItems(Utils.getKeyCodeStrings())
            btnSpinner.setItems(Utils.getOpacityValues())
            btnScaleSpinner.setItems(Utils.getScaleValues())
            windowSizeSpinner.setItems(Constants.windowSizeList)
            speedUpSpinner.setItems(Constants.speedUpList)
            fontScaleSpinner.setItems(Constants.fontScaleList)
            // If a settings map exists, it is used to restore the controls; otherwise the else
            // branch seeds defaults and writes a first map, so the restore branch is taken from
            // the next view creation on.
            if (Paper.book().contains("settings")) {
                // Each value is cast to the type the save handler writes. A value of another type
                // throws a ClassCastException, which skips the rest of the restore and is logged
                // by the catch at the end of this block.
                val settingList = Paper.book().read<MutableMap<String?, Any>>("settings")
                if (settingList.containsKey("defFolder")) {
                    // The stored folder replaces the external-storage root assigned earlier; the
                    // button listener then sees the stored path.
                    defFolder = settingList["defFolder"] as String
                }
                if (settingList.containsKey("debug")) {
                    // A key that is missing leaves its switch in the state set by the layout,
                    // since there is no else branch for the switches.
                    debugSwitch.isChecked = settingList["debug"] as Boolean
                }
                if (settingList.containsKey("uselocalsaves")) {
                    localSaveSwitch.isChecked = settingList["uselocalsaves"] as Boolean
                }
                if (settingList.containsKey("webgl")) {
                    webGLSwitch.isChecked = settingList["webgl"] as Boolean
                }
                if (settingList.containsKey("crosswalk")) {
                    crosswalkSwitch.isChecked = settingList["crosswalk"] as Boolean
                }
                if (settingList.containsKey("useServer")) {
                    useServerSwitch.isChecked = settingList["useServer"] as Boolean
                }
                if (settingList.containsKey("smoothScaling")) {
                    smoothScalingSwitch.isChecked = settingList["smoothScaling"] as Boolean
                }
                if (settingList.containsKey("vsync")) {
                    vsyncSwitch.isChecked = settingList["vsync"] as Boolean
                }
                if (settingList.containsKey("frameSkip")) {
                    frameSkipSwitch.isChecked = settingList["frameSkip"] as Boolean
                }
                if (settingList.containsKey("solidFonts")) {
                    solidFontsSwitch.isChecked = settingList["solidFonts"] as Boolean
                }
                if (settingList.containsKey("windowSize")){
                    val currValue = settingList["windowSize"] as String
                    // The selection is the position of the stored string in the spinner items.
                    // Example: a stored "640x480" selects the index of that entry in
                    // Constants.windowSizeList. A string not in the list gives indexOf's -1.
                    windowSizeSpinner.selectedIndex = windowSizeSpinner.getItems<String>().indexOf(currValue)
                }else{
                    // With no stored window size, the field default is looked up the same way.
                    windowSizeSpinner.selectedIndex = windowSizeSpinner.getItems<String>().indexOf(windowSize)
                }
                if (settingList.containsKey("speedUp")){
                    val currValue = settingList["speedUp"] as String
                    // Same index lookup for the speed-up value, falling back to the speedUp field
                    // default.
                    speedUpSpinner.selectedIndex = speedUpSpinner.getItems<String>().indexOf(currValue)
                }else{
                    speedUpSpinner.selectedIndex = speedUpSpinner.getItems<String>().indexOf(speedUp)
                }
                if (settingList.containsKey("fontScale")){
                    val currValue = settingList["fontScale"] as String
                    // Same index lookup for the font scale, falling back to the fontScale field
                    // default.
                    fontScaleSpinner.selectedIndex = fontScaleSpinner.getItems<String>().indexOf(currValue)
                }else{
                    fontScaleSpinner.selectedIndex = fontScaleSpinner.getItems<String>().indexOf(fontScale)
                }
                if (settingList.containsKey("pathCache")) {
                    pathCacheSwitch.isChecked = settingList["pathCache"] as Boolean
                }
                if (settingList.containsKey("useRuby18")) {
                    useRuby18Switch.isChecked = settingList["useRuby18"] as Boolean
                }
                if (settingList.containsKey("copyText")) {
                    copyTextSwitch.isChecked = settingList["copyText"] as Boolean
                }
                if (settingList.containsKey("pokefix")) {
                    pokefixSwitch.isChecked = settingList["pokefix"] as Boolean
                }
                if (settingList.containsKey("inorifix")) {
                    inorifixSwitch.isChecked = settingList["inorifix"] as Boolean
                }
                if (settingList.containsKey("pokeinput")) {
                    pokeinputSwitch.isChecked = settingList["pokeinput"] as Boolean
                }
                if (settingList.containsKey("disableautotiles")) {
                    disableautotilesSwitch.isChecked = settingList["disableautotiles"] as Boolean
                }
                if (settingList.containsKey("cheats")) {
                    enableCheatsSwitch.isChecked = settingList["cheats"] as Boolean
                }
                if (settingList.containsKey("renpy_autosave")) {
                    autosaveSwitch.isChecked = settingList["renpy_autosave"] as Boolean
                }
                if (settingList.containsKey("renpy_hw_video")) {
                    hwvideoSwitch.isChecked = settingList["renpy_hw_video"] as Boolean
                }
                if (settingList.containsKey("renpy_phonesmallvariant")) {
                    phonesmallvariantSwitch.isChecked = settingList["renpy_phonesmallvariant"] as Boolean
                }
                if (settingList.containsKey("xKeyCode")){
                    // Stored key codes are ints; converting back to a spinner label goes int to
                    // name to bare name. Example: KEYCODE_X becomes "KEYCODE_X" through
                    // keyCodeToString, then "X" once the prefix is removed, and that label's index
                    // is selected. The !! throws on a stored null, which the catch logs.
                    val currKeyCode = settingList["xKeyCode"] as Int?
                    xSpinner.selectedIndex = xSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(currKeyCode!!).removePrefix("KEYCODE_"))
                }else{
                    // With no stored code, the default is the key matching the button letter, here
                    // X.
                    xSpinner.selectedIndex = xSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_X).removePrefix("KEYCODE_"))
                }
                if (settingList.containsKey("yKeyCode")){
                    val currKeyCode = settingList["yKeyCode"] as Int?
                    ySpinner.selectedIndex = ySpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(currKeyCode!!).removePrefix("KEYCODE_"))
                }else{
                    // With no stored code, the Y button defaults to the Y key.
                    ySpinner.selectedIndex = ySpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Y).removePrefix("KEYCODE_"))
                }
                if (settingList.containsKey("zKeyCode")){
                    val currKeyCode = settingList["zKeyCode"] as Int?
                    zSpinner.selectedIndex = zSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(currKeyCode!!).removePrefix("KEYCODE_"))
                }else{
                    // With no stored code, the Z button defaults to the Z key.
                    zSpinner.selectedIndex = zSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Z).removePrefix("KEYCODE_"))
                }
                if (settingList.containsKey("aKeyCode")){
                    val currKeyCode = settingList["aKeyCode"] as Int?
                    aSpinner.selectedIndex = aSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(currKeyCode!!).removePrefix("KEYCODE_"))
                }else{
                    // With no stored code, the A button defaults to the A key.
                    aSpinner.selectedIndex = aSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_A).removePrefix("KEYCODE_"))
                }
                if (settingList.containsKey("bKeyCode")){
                    val currKeyCode = settingList["bKeyCode"] as Int?
                    bSpinner.selectedIndex = bSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(currKeyCode!!).removePrefix("KEYCODE_"))
                }else{
                    // With no stored code, the B button defaults to the B key.
                    bSpinner.selectedIndex = bSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_B).removePrefix("KEYCODE_"))
                }
                if (settingList.containsKey("cKeyCode")){
                    val currKeyCode = settingList["cKeyCode"] as Int?
                    cSpinner.selectedIndex = cSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(currKeyCode!!).removePrefix("KEYCODE_"))
                }else{
                    // With no stored code, the C button defaults to the C key.
                    cSpinner.selectedIndex = cSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_C).removePrefix("KEYCODE_"))
                }
                if (settingList.containsKey("btnOpacity")){
                    // Opacity is stored as an Int and matched by its decimal text. Example: 80
                    // becomes "80", and that label's index is selected.
                    val opacity = settingList["btnOpacity"] as Int
                    btnSpinner.selectedIndex = btnSpinner.getItems<String>().indexOf(opacity.toString())
                }else{
                    // The fallback opacity label is "100", the same value the first map stores.
                    btnSpinner.selectedIndex = btnSpinner.getItems<String>().indexOf("100")
                }
                if (settingList.containsKey("btnScale")){
                    // Scale uses the same Int-to-label round trip as opacity, with a default label
                    // of "100".
                    val scale = settingList["btnScale"] as Int
                    btnScaleSpinner.selectedIndex = btnScaleSpinner.getItems<String>().indexOf(scale.toString())
                }else{
                    btnScaleSpinner.selectedIndex = btnScaleSpinner.getItems<String>().indexOf("100")
                }
            } else {
                // Set default values
                localSaveSwitch.isChecked = true
                // On first run these switches get fixed starting states; switches not set here
                // keep their layout state, which is then read into the map below.
                webGLSwitch.isChecked = true
                crosswalkSwitch.isChecked = false
                autosaveSwitch.isChecked = false
                hwvideoSwitch.isChecked = false
                phonesmallvariantSwitch.isChecked = false
                useRuby18Switch.isChecked = true
                // Copy-text starts from the field default, which is false.
                copyTextSwitch.isChecked = copyText
                pokefixSwitch.isChecked = true
                inorifixSwitch.isChecked = true
                pokeinputSwitch.isChecked = false
                enableCheatsSwitch.isChecked = true
                disableautotilesSwitch.isChecked = true
                debugSwitch.isChecked = false
                // The first map mixes sources: some values are read from switch states, some from
                // field defaults, and the key codes and button values are fixed. All of it must
                // match the types the restore branch casts to.
                val settingsList: MutableMap<String, Any> = LinkedHashMap()
                settingsList["defFolder"] = defFolder
                settingsList["debug"] = debugSwitch.isChecked
                settingsList["uselocalsaves"] = localSaveSwitch.isChecked
                settingsList["webgl"] = webGLSwitch.isChecked
                settingsList["crosswalk"] = crosswalkSwitch.isChecked
                settingsList["useServer"] = useServerSwitch.isChecked
                settingsList["smoothScaling"] = smoothScalingSwitch.isChecked
                settingsList["vsync"] = vsyncSwitch.isChecked
                settingsList["frameSkip"] = frameSkipSwitch.isChecked
                settingsList["solidFonts"] = solidFontsSwitch.isChecked
                settingsList["pathCache"] = pathCacheSwitch.isChecked
                // Spinner-backed values are stored as the default strings, the same strings the
                // spinners are pointed at further down.
                settingsList["windowSize"] = windowSize
                settingsList["speedUp"] = speedUp
                settingsList["fontScale"] = fontScale
                // These entries come from the fields rather than the switches; the switches were
                // set above to the same starting values, except that enableCheats and the others
                // are taken as their field values.
                settingsList["useRuby18"] = useRuby18
                settingsList["copyText"] = copyText
                settingsList["pokefix"] = pokefix
                settingsList["inorifix"] = inorifix
                settingsList["pokeinput"] = pokeinput
                settingsList["disableautotiles"] = disableautotiles
                settingsList["cheats"] = enableCheats
                settingsList["renpy_autosave"] = autosaveSwitch.isChecked
                settingsList["renpy_hw_video"] = hwvideoSwitch.isChecked
                settingsList["renpy_phonesmallvariant"] = phonesmallvariantSwitch.isChecked
                // Key codes are stored as Android key-code ints, the form the restore branch
                // converts back to labels.
                settingsList["xKeyCode"] = KeyEvent.KEYCODE_X
                settingsList["yKeyCode"] = KeyEvent.KEYCODE_Y
                settingsList["zKeyCode"] = KeyEvent.KEYCODE_Z
                settingsList["aKeyCode"] = KeyEvent.KEYCODE_A
                settingsList["bKeyCode"] = KeyEvent.KEYCODE_B
                settingsList["cKeyCode"] = KeyEvent.KEYCODE_C
                // Opacity and scale are stored as Int 100, matching the "100" labels selected just
                // below.
                settingsList["btnOpacity"] = 100
                settingsList["btnScale"] = 100
                // The spinner selections are set to the same defaults that were written into the
                // map, so the screen and the stored data agree before any save.
                xSpinner.selectedIndex = xSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_X).removePrefix("KEYCODE_"))
                ySpinner.selectedIndex = ySpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Y).removePrefix("KEYCODE_"))
                zSpinner.selectedIndex = zSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Z).removePrefix("KEYCODE_"))
                aSpinner.selectedIndex = aSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_A).removePrefix("KEYCODE_"))
                bSpinner.selectedIndex = bSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_B).removePrefix("KEYCODE_"))
                cSpinner.selectedIndex = cSpinner.getItems<String>().indexOf(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_C).removePrefix("KEYCODE_"))
                btnSpinner.selectedIndex = btnSpinner.getItems<String>().indexOf("100")
                btnScaleSpinner.selectedIndex = btnScaleSpinner.getItems<String>().indexOf("100")
                windowSizeSpinner.selectedIndex = windowSizeSpinner.getItems<String>().indexOf(windowSize)
                speedUpSpinner.selectedIndex = speedUpSpinner.getItems<String>().indexOf(speedUp)
                fontScaleSpinner.selectedIndex = fontScaleSpinner.getItems<String>().indexOf(fontScale)
                // Writing the map here makes the next view creation take the restore branch
                // instead of seeding again.
                Paper.book().write("settings", settingsList)
            }
        } catch (e: Exception) {
            // Any failure above ends the load early; the controls keep whatever state they had
            // reached and the stack trace goes to the app log.
            LogUtils.log("Launcher : " + Log.getStackTraceString(e))
        }
        // Saving reads every control back at click time, so unsaved changes on screen are lost
        // only if the fragment's view is recreated before the button is pressed.
        saveBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    // If no map is stored yet, for example because the write at creation failed, a
                    // complete new map is built from the current controls.
                    if (!Paper.book().contains("settings")) {
                        val settingsList: MutableMap<String, Any> = LinkedHashMap()
                        settingsList["defFolder"] = defFolder
                        settingsList["debug"] = debugSwitch.isChecked
                        settingsList["uselocalsaves"] = localSaveSwitch.isChecked
                        settingsList["webgl"] = webGLSwitch.isChecked
                        settingsList["crosswalk"] = crosswalkSwitch.isChecked
                        settingsList["useServer"] = useServerSwitch.isChecked
                        settingsList["smoothScaling"] = smoothScalingSwitch.isChecked
                        settingsList["vsync"] = vsyncSwitch.isChecked
                        settingsList["solidFonts"] = solidFontsSwitch.isChecked
                        settingsList["frameSkip"] = frameSkipSwitch.isChecked
                        // A spinner is saved as the text of its selected item, the same string the
                        // restore branch looks up with indexOf.
                        settingsList["windowSize"] = windowSizeSpinner.getItems<String>()[windowSizeSpinner.selectedIndex]
                        settingsList["speedUp"] = speedUpSpinner.getItems<String>()[speedUpSpinner.selectedIndex]
                        settingsList["fontScale"] = fontScaleSpinner.getItems<String>()[fontScaleSpinner.selectedIndex]
                        settingsList["pathCache"] = pathCacheSwitch.isChecked
                        settingsList["useRuby18"] = useRuby18Switch.isChecked
                        settingsList["copyText"] = copyTextSwitch.isChecked
                        settingsList["pokefix"] = pokefixSwitch.isChecked
                        settingsList["inorifix"] = inorifixSwitch.isChecked
                        settingsList["pokeinput"] = pokeinputSwitch.isChecked
                        settingsList["disableautotiles"] = disableautotilesSwitch.isChecked
                        settingsList["cheats"] = enableCheatsSwitch.isChecked
                        settingsList["renpy_autosave"] = autosaveSwitch.isChecked
                        settingsList["renpy_hw_video"] = hwvideoSwitch.isChecked
                        settingsList["renpy_phonesmallvariant"] = phonesmallvariantSwitch.isChecked
                        // The bare label gets the prefix back to recover the int. Example: "X"
                        // becomes "KEYCODE_X", and keyCodeFromString returns KeyEvent.KEYCODE_X,
                        // which the restore branch turns back into "X".
                        settingsList["xKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + xSpinner.getItems<String>()[xSpinner.selectedIndex])
                        settingsList["yKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + ySpinner.getItems<String>()[ySpinner.selectedIndex])
                        settingsList["zKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + zSpinner.getItems<String>()[zSpinner.selectedIndex])
                        settingsList["aKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + aSpinner.getItems<String>()[aSpinner.selectedIndex])
                        settingsList["bKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + bSpinner.getItems<String>()[bSpinner.selectedIndex])
                        settingsList["cKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + cSpinner.getItems<String>()[cSpinner.selectedIndex])
                        // Numeric labels are parsed back to Int, so "100" is stored as 100,
                        // matching the Int cast on load.
                        settingsList["btnOpacity"] = btnSpinner.getItems<String>()[btnSpinner.selectedIndex].toInt()
                        settingsList["btnScale"] = btnScaleSpinner.getItems<String>()[btnScaleSpinner.selectedIndex].toInt()
                        Paper.book().write("settings", settingsList)
                    } else {
                        // The existing map is updated in place, so any keys it holds that are not
                        // listed here are written back untouched.
                        val settingList = Paper.book().read<MutableMap<String, Any>>("settings")
                        if (settingList.containsKey("defFolder")) {
                            // Each key is removed and then put again; the value left under the key
                            // is the same as a plain put would leave.
                            settingList.remove("defFolder")
                        }
                        // The folder saved is the fragment's defFolder field, not a control state.
                        settingList["defFolder"] = defFolder
                        if (settingList.containsKey("debug")) {
                            settingList.remove("debug")
                        }
                        settingList["debug"] = debugSwitch.isChecked
                        if (settingList.containsKey("uselocalsaves")) {
                            settingList.remove("uselocalsaves")
                        }
                        settingList["uselocalsaves"] = localSaveSwitch.isChecked
                        if (settingList.containsKey("webgl")) {
                            settingList.remove("webgl")
                        }
                        settingList["webgl"] = webGLSwitch.isChecked
                        if (settingList.containsKey("crosswalk")) {
                            settingList.remove("crosswalk")
                        }
                        settingList["crosswalk"] = crosswalkSwitch.isChecked
                        if (settingList.containsKey("useServer")) {
                            settingList.remove("useServer")
                        }
                        settingList["useServer"] = useServerSwitch.isChecked
                        if (settingList.containsKey("smoothScaling")) {
                            settingList.remove("smoothScaling")
                        }
                        settingList["smoothScaling"] = smoothScalingSwitch.isChecked
                        if (settingList.containsKey("vsync")) {
                            settingList.remove("vsync")
                        }
                        settingList["vsync"] = vsyncSwitch.isChecked
                        if (settingList.containsKey("solidFonts")){
                            settingList.remove("solidFonts")
                        }
                        settingList["solidFonts"] = solidFontsSwitch.isChecked
                        if (settingList.containsKey("frameSkip")) {
                            settingList.remove("frameSkip")
                        }
                        settingList["frameSkip"] = frameSkipSwitch.isChecked
                        if (settingList.containsKey("windowSize")) {
                            settingList.remove("windowSize")
                        }
                        // Same item-text storage as the new-map branch, so both branches produce
                        // identical value types.
                        settingList["windowSize"] = windowSizeSpinner.getItems<String>()[windowSizeSpinner.selectedIndex]
                        if (settingList.containsKey("speedUp")) {
                            settingList.remove("speedUp")
                        }
                        settingList["speedUp"] = speedUpSpinner.getItems<String>()[speedUpSpinner.selectedIndex]
                        if (settingList.containsKey("fontScale")) {
                            settingList.remove("fontScale")
                        }
                        settingList["fontScale"] = fontScaleSpinner.getItems<String>()[fontScaleSpinner.selectedIndex]
                        if (settingList.containsKey("pathCache")) {
                            settingList.remove("pathCache")
                        }
                        settingList["pathCache"] = pathCacheSwitch.isChecked
                        if (settingList.containsKey("useRuby18")) {
                            settingList.remove("useRuby18")
                        }
                        settingList["useRuby18"] = useRuby18Switch.isChecked
                        if (settingList.containsKey("copyText")) {
                            settingList.remove("copyText")
                        }
                        settingList["copyText"] = copyTextSwitch.isChecked
                        if (settingList.containsKey("pokefix")) {
                            settingList.remove("pokefix")
                        }
                        settingList["pokefix"] = pokefixSwitch.isChecked
                        if (settingList.containsKey("inorifix")) {
                            settingList.remove("inorifix")
                        }
                        settingList["inorifix"] = inorifixSwitch.isChecked
                        if (settingList.containsKey("pokeinput")) {
                            settingList.remove("pokeinput")
                        }
                        settingList["pokeinput"] = pokeinputSwitch.isChecked
                        if (settingList.containsKey("disableautotiles")) {
                            settingList.remove("disableautotiles")
                        }
                        settingList["disableautotiles"] = disableautotilesSwitch.isChecked
                        if (settingList.containsKey("cheats")) {
                            settingList.remove("cheats")
                        }
                        settingList["cheats"] = enableCheatsSwitch.isChecked
                        if (settingList.containsKey("renpy_autosave")) {
                            settingList.remove("renpy_autosave")
                        }
                        settingList["renpy_autosave"] = autosaveSwitch.isChecked
                        if (settingList.containsKey("renpy_hw_video")) {
                            settingList.remove("renpy_hw_video")
                        }
                        settingList["renpy_hw_video"] = hwvideoSwitch.isChecked
                        if (settingList.containsKey("renpy_phonesmallvariant")) {
                            settingList.remove("renpy_phonesmallvariant")
                        }
                        settingList["renpy_phonesmallvariant"] = phonesmallvariantSwitch.isChecked
                        if (settingList.containsKey("xKeyCode")) {
                            settingList.remove("xKeyCode")
                        }
                        // Key codes are converted the same way as in the new-map branch, from the
                        // bare label back to an int.
                        settingList["xKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + xSpinner.getItems<String>()[xSpinner.selectedIndex])
                        if (settingList.containsKey("yKeyCode")) {
                            settingList.remove("yKeyCode")
                        }
                        settingList["yKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + ySpinner.getItems<String>()[ySpinner.selectedIndex])
                        if (settingList.containsKey("zKeyCode")) {
                            settingList.remove("zKeyCode")
                        }
                        settingList["zKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + zSpinner.getItems<String>()[zSpinner.selectedIndex])
                        if (settingList.containsKey("aKeyCode")) {
                            settingList.remove("aKeyCode")
                        }
                        settingList["aKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + aSpinner.getItems<String>()[aSpinner.selectedIndex])
                        if (settingList.containsKey("bKeyCode")) {
                            settingList.remove("bKeyCode")
                        }
                        settingList["bKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + bSpinner.getItems<String>()[bSpinner.selectedIndex])
                        if (settingList.containsKey("cKeyCode")) {
                            settingList.remove("cKeyCode")
                        }
                        settingList["cKeyCode"] = KeyEvent.keyCodeFromString("KEYCODE_" + cSpinner.getItems<String>()[cSpinner.selectedIndex])
                        if (settingList.containsKey("btnOpacity")) {
                            settingList.remove("btnOpacity")
                        }
                        // Opacity and scale are parsed to Int as in the new-map branch.
                        settingList["btnOpacity"] = btnSpinner.getItems<String>()[btnSpinner.selectedIndex].toInt()
                        if (settingList.containsKey("btnScale")) {
                            settingList.remove("btnScale")
                        }
                        settingList["btnScale"] = btnScaleSpinner.getItems<String>()[btnScaleSpinner.selectedIndex].toInt()
                        // The whole map is written back in one call, replacing the previously
                        // stored map.
                        Paper.book().write("settings", settingList)
                    }
                    // The confirmation is shown only after a write that did not throw. The cast
                    // means the host must be MainActivity; any other host throws inside the try,
                    // so no snackbar appears.
                    Snackbar.make(
                        (requireActivity() as MainActivity).window.decorView,
                        getString(R.string.settings_saved),
                        Snackbar.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    // A failed save logs its stack trace and shows no confirmation; the settings
                    // stored before the click are unchanged unless the write itself had already
                    // happened.
                    LogUtils.log("Launcher : " + Log.getStackTraceString(e))
                }
            }
        })
        // The returned view already has all listeners attached and controls restored; nothing here
        // depends on later lifecycle calls.
        return view
    }
}
